/*
 * Callback that receives the text of one incoming message as a string.
 */
package com.mivaria.playrabbits.Interfaces;

public interface SmsListner {

    void messageReceived(String messageText);
}
