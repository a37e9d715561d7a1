/*
 * A class with no members; it holds no state or behaviour.
 */
package com.mivaria.playrabbits.Comman;

public class GpsStatusReciever {
}
