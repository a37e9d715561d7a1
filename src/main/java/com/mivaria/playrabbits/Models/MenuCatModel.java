/*
 * Plain holder for a category's id and name as strings, with direct unchecked accessors.
 */
package com.mivaria.playrabbits.Models;

public class MenuCatModel {

    private String catId;
    private String catName;

    public String getCatId() {
        return catId;
    }

    public void setCatId(String catId) {
        this.catId = catId;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }
}
