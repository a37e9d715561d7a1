/*
 * Serializable holder that pairs a category name with its list of GameCatRowModel rows. The
 * no-argument constructor starts with an empty list. The two-argument constructor and the setter
 * store the given list reference itself, and the getter returns that same list, so callers share
 * one list rather than copies.
 */
package com.mivaria.playrabbits.Models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GameCatModel implements Serializable{

    private  String catName;
    private List<GameCatRowModel> gameCatRowModelList = new ArrayList<>();
    public GameCatModel() {
    }

    public GameCatModel(String catName, ArrayList<GameCatRowModel> gameCatRowModelList) {
        this.catName = catName;
        this.gameCatRowModelList = gameCatRowModelList;
    }

    public String getCatName() {
        return catName;
    }

    public void setCatName(String catName) {
        this.catName = catName;
    }

    public List<GameCatRowModel> getGameCatRowModelList() {
        return gameCatRowModelList;
    }

    public void setGameCatRowModelList(List<GameCatRowModel> gameCatRowModelList) {
        this.gameCatRowModelList = gameCatRowModelList;
    }
}
