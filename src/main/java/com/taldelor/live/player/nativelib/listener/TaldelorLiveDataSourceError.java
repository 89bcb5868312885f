/*
 * An immutable holder for one integer error code, given to the listener's data-source-loaded
 * callback.
 */
package com.taldelor.live.player.nativelib.listener;

public class TaldelorLiveDataSourceError {
    private final int code;

    public TaldelorLiveDataSourceError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
