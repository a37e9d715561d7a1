/*
 * Inherits every game row field and accessor and adds nothing.
 */
package com.mivaria.playrabbits.Models;

public class HomeModel extends GameCatRowModel {
}
