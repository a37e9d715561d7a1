/*
 * Callback for a game tap, passing its URL, id, orientation and category name.
 */
package com.mivaria.playrabbits.Interfaces;

public interface GameClickListener {

   void onitemClick(String gameUrl, String gameId, String orientation, String catName);
}
