/*
 * Serializable bean for one game row: id, display name and category, image and play URLs, plus
 * rating, favourite flag and orientation, all kept as strings. Every getter and setter reads or
 * writes its field directly with no checks, so nulls pass straight through.
 */
package com.mivaria.playrabbits.Models;

import java.io.Serializable;

public class GameCatRowModel implements Serializable {

    private String id;
    private String name;
    private String category;
    /**
     * Held as a String like the rating; nothing here parses or validates it.
     */
    private String fav;
    private String imgUrl;
    private String url;
    private String rating;
    /**
     * Free text; the model does not restrict it to particular values.
     */
    private String orientation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getFav() {
        return fav;
    }

    public void setFav(String fav) {
        this.fav = fav;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }
}
