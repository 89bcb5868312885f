/*
 * Callbacks for a live player: stop, interrupt done, video size, play with a
 * TaldelorNotLivePlayingException, and the data-source load result with a
 * TaldelorLiveDataSourceError.
 */
package com.taldelor.live.player.nativelib.listener;

import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;

public interface TaldelorLiveListener {
    void onTaldelorLiveStop();

    void onTaldelorLiveInterruptDone();

    void onGetVideoSize(int width, int height);

    void onTaldelorLivePlay(TaldelorNotLivePlayingException e);

    void onTaldelorLiveDataSourceLoaded(TaldelorLiveDataSourceError error);
}
