/*
 * Plays one media file through the live player SDK under Robolectric and prints each listener
 * callback. main passes the path as a system property, runs Run, prints every failure message and
 * exits 0 or 1. The play test registers a listener whose callbacks each print a line and increase
 * a shared counter. It then steps through setting the data source, playing and stopping, and
 * between steps it drives the main looper until the counter reaches a given cumulative total.
 * Stream statistics and the mute and unmute results are printed while the file plays, and destroy
 * runs last.
 */
package examples;

import com.taldelor.live.player.nativelib.TaldelorLivePlayerSDK;
import com.taldelor.live.player.nativelib.TaldelorNotLivePlayingException;
import com.taldelor.live.player.nativelib.listener.TaldelorLiveDataSourceError;
import com.taldelor.live.player.nativelib.listener.TaldelorLiveListener;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Plays the file given as argument: mvn -q test-compile exec:exec@player -Dfile=PATH */
public class PlayerExample {
    public static void main(String[] args) {
        // With no argument the data source is the empty string.
        System.setProperty("player.file", args.length > 0 ? args[0] : "");
        org.junit.runner.Result result = JUnitCore.runClasses(Run.class);
        for (Failure f : result.getFailures()) {
            System.out.println("failed: " + f.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        /**
         * Counts callbacks of every kind, so await checks a cumulative total rather than a
         * particular callback.
         */
        private int callbacks;

        private void print(String line) {
            System.out.println(line);
            callbacks++;
        }

        private void await(int n) throws InterruptedException {
            // At most 500 rounds of 10 ms, about five seconds, with the looper drained in each
            // round.
            for (int i = 0; i < 500 && callbacks < n; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            // Fails the test with a message naming the missing callback number.
            Assert.assertTrue("callback " + n + " missing", callbacks >= n);
        }

        @Test
        public void play() throws Exception {
            TaldelorLivePlayerSDK sdk = new TaldelorLivePlayerSDK(RuntimeEnvironment.getApplication());
            sdk.TaldelorLiveInit();
            sdk.setListener(new TaldelorLiveListener() {
                public void onTaldelorLiveStop() {
                    print("onTaldelorLiveStop");
                }

                public void onTaldelorLiveInterruptDone() {
                    print("onTaldelorLiveInterruptDone");
                }

                public void onGetVideoSize(int width, int height) {
                    print("onGetVideoSize " + width + "x" + height);
                }

                public void onTaldelorLivePlay(TaldelorNotLivePlayingException e) {
                    print("onTaldelorLivePlay exception=" + (e == null ? null : e.getMessage()));
                }

                public void onTaldelorLiveDataSourceLoaded(TaldelorLiveDataSourceError e) {
                    print("onTaldelorLiveDataSourceLoaded error=" + (e == null ? null : e.getCode()));
                }
            });
            sdk.setDataSource(System.getProperty("player.file"));
            // Waits for the first callback of any kind, normally the data-source-loaded one,
            // before play is called.
            await(1);
            sdk.play();
            // Needs a second callback in total.
            await(2);
            System.out.println("totalSize=" + sdk.GetStreamTotalSize() + " bitrate=" + sdk.GetStreamBitrate()
                    + " loadingTime=" + sdk.GetStreamLoadingTime() + " delay=" + sdk.GetStreamDelayTime()
                    + " videoBuffers=" + sdk.GetVideoBufferCount() + " audioBuffers=" + sdk.GetAudioBufferCount());
            // Concatenation evaluates left to right, so mute runs before unmute.
            System.out.println("mute=" + sdk.mute() + " unmute=" + sdk.unmute());
            sdk.stop();
            // Needs three callbacks in total, one after stop, before destroy.
            await(3);
            sdk.destroy();
        }
    }
}
