package com.mivaria.playrabbits.Interfaces;

public interface GameClickListener {

   void onitemClick(String id, String name, String category, String url);
}
