/*
 * Drives TaldelorLivePlayerSDK under Robolectric through init, setting a listener, setDataSource,
 * play, stop and destroy, and records every listener callback in order. One test loads a missing
 * file and expects an error on load and an exception on play. The other loads a 10000-byte file of
 * zeros and expects load, play and stop callbacks, then none after destroy. Callbacks are
 * collected by idling the main looper, so each check waits on await rather than reading the list
 * at once.
 */
package com.taldelor.live.player.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelor.live.player.nativelib.listener.TaldelorLiveDataSourceError;
import com.taldelor.live.player.nativelib.listener.TaldelorLiveListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaldelorLivePlayerSDKTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds a label for each plain callback, or the error object itself when one is passed, in
     * arrival order.
     */
    private final List<Object> seen = new ArrayList<Object>();
    private final TaldelorLivePlayerSDK sdk = new TaldelorLivePlayerSDK(RuntimeEnvironment.getApplication());

    private void init() {
        sdk.TaldelorLiveInit();
        sdk.setListener(new TaldelorLiveListener() {
            public void onTaldelorLiveStop() {
                seen.add("stop");
            }

            public void onTaldelorLiveInterruptDone() {
                seen.add("interrupt");
            }

            public void onGetVideoSize(int width, int height) {
                seen.add("size");
            }

            public void onTaldelorLivePlay(TaldelorNotLivePlayingException e) {
                seen.add(e == null ? "play" : e);
            }

            public void onTaldelorLiveDataSourceLoaded(TaldelorLiveDataSourceError e) {
                seen.add(e == null ? "loaded" : e);
            }
        });
    }

    /**
     * Runs up to tries rounds of idling the main looper, to deliver posted callbacks, plus a 10 ms
     * sleep for background work; returns the n-th event (1-based) or null if fewer arrived, so
     * await(2, 300) waits about 3 seconds for a second event.
     */
    private Object await(int n, int tries) throws InterruptedException {
        for (int i = 0; i < tries && seen.size() < n; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return seen.size() < n ? null : seen.get(n - 1);
    }

    @Test
    public void missingSourceGivesErrorAndPlayThrows() throws Exception {
        // Before init, mute is expected to answer -1.
        assertEquals(-1, sdk.mute());
        init();
        sdk.setDataSource(new File(tmp.getRoot(), "missing.flv").getPath());
        // The cast throws if the first event was "loaded" instead of an error, so it also checks
        // which callback came.
        assertTrue(((TaldelorLiveDataSourceError) await(1, 300)).getCode() < 0);
        sdk.play();
        assertTrue(await(2, 300) instanceof TaldelorNotLivePlayingException);
    }

    @Test
    public void fileLoadsPlaysStopsAndDestroyEndsCallbacks() throws Exception {
        File file = tmp.newFile("live.flv");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[10000]);
        out.close();
        init();
        sdk.setDataSource(file.getPath());
        assertEquals("loaded", await(1, 300));
        assertEquals(10000, sdk.GetStreamTotalSize());
        // Only the sum of video and audio buffers is fixed at three; the test does not pin the
        // split.
        assertEquals(3, sdk.GetVideoBufferCount() + sdk.GetAudioBufferCount());
        sdk.play();
        assertEquals("play", await(2, 300));
        // Once playing, mute is expected to answer 0.
        assertEquals(0, sdk.mute());
        sdk.stop();
        assertEquals("stop", await(3, 300));
        sdk.play();
        sdk.destroy();
        // With only 50 tries (about half a second), null means destroy kept the second play's
        // result from reaching the listener.
        assertEquals(null, await(4, 50));
    }
}
