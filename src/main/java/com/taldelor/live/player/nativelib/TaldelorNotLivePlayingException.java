/*
 * A checked exception that holds only a message and is passed to the listener's play callback.
 */
package com.taldelor.live.player.nativelib;

public class TaldelorNotLivePlayingException extends Exception {
    public TaldelorNotLivePlayingException(String message) {
        super(message);
    }
}
