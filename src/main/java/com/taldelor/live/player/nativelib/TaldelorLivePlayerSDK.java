/*
 * Wraps a native live-stream player from the TaldelorLivePlayer library and moves its work between
 * two threads. setDataSource, play, stop and destroy queue their native calls on a dedicated
 * HandlerThread in call order. Their outcomes are posted to the main looper for whichever
 * TaldelorLiveListener is set when each queued task finishes. Native code reads several fields
 * directly and, as noted at those methods, calls prepareFrame and prepareAudioTrack.
 * TaldelorLiveInit must succeed before mute or unmute reach native code, and destroy clears the
 * listener, queues native stop and release, then ends the player thread.
 */
package com.taldelor.live.player.nativelib;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.taldelor.live.core.utils.TaldelorLog;
import com.taldelor.live.player.nativelib.listener.TaldelorLiveDataSourceError;
import com.taldelor.live.player.nativelib.listener.TaldelorLiveListener;

import java.util.Map;

public class TaldelorLivePlayerSDK {
    private static final String TAG = "TaldelorLivePlayerSDK";
    /* Video rendering flags */
    public static final int NO_VIDEO = 0;
    /* Audio muting flags */
    public static final int MUTE_ENABLE = 1;
    /**
     * MUTE_ENABLE and MUTE_DISABLE are the only flags passed to muteTaldelorLiveNative, by mute
     * and unmute respectively.
     */
    public static final int MUTE_DISABLE = 0;

    /**
     * Used for both the stream type and the wanted type by the one-argument setDataSource.
     */
    public static final int UNKNOWN_STREAM = -1;
    public static final int NO_STREAM = -2;

    private long mNativePlayer; // accessed by native methods
    private long mCurrentTimeUs; // accessed by native methods
    private long mVideoDurationUs; // accessed by native methods
    private final Context activity; // accessed by native methods
    private RenderedFrame mRenderedFrame;
    private TaldelorLiveListener mTaldelorLiveListener = null;

    private Handler mHandler;
    private Handler mPlayerHandler;

    private String JniPath;
    private boolean mInitFlag = false;
    /**
     * Passed to initTaldelorLiveNative. It is 1 unless the int overload of TaldelorLiveInit sets
     * it, for example to NO_VIDEO (0).
     */
    private int mVideoFlag;

    static final class RenderedFrame {
    };

    public TaldelorLivePlayerSDK(Context ctx) {
        mRenderedFrame = new RenderedFrame();
        activity = ctx;
        mVideoFlag = 1;
        mInitFlag = false;
        // Listener callbacks are always posted to this main-looper handler, never run on the
        // player thread.
        mHandler = new Handler(Looper.getMainLooper());
        // Each instance starts its own thread here, and only destroy quits its looper.
        HandlerThread handlerThread = new HandlerThread("com.taldelor.live.player");
        handlerThread.start();
        mPlayerHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Uses the current mVideoFlag, which is 1 unless an earlier int overload changed it.
     */
    public void TaldelorLiveInit() {
        this.Init();
        mInitFlag = true;
    }

    public void TaldelorLiveInit(int flag) {
        mVideoFlag = flag;
        this.Init();
        mInitFlag = true;
    }

    /**
     * Returns -1 until TaldelorLiveInit has returned without throwing.
     */
    public int mute() {
        if (!mInitFlag) {
            return -1;
        }
        return muteTaldelorLiveNative(MUTE_ENABLE);
    }

    public int unmute() {
        if (!mInitFlag) {
            return -1;
        }
        return muteTaldelorLiveNative(MUTE_DISABLE);
    }

    private void Init() {
        System.loadLibrary("TaldelorLivePlayer");
        int ret = initTaldelorLiveNative(mVideoFlag);
        // Any nonzero native result aborts init, so a result of -3 throws "Could not initialize
        // player: -3" and mInitFlag stays false.
        if (ret != 0) {
            throw new RuntimeException(String.format("Could not initialize player: %d", ret));
        }
    }

    /**
     * These statistics getters call native code directly on the caller's thread, bypassing the
     * player thread, and do not check mInitFlag.
     */
    public long GetStreamDelayTime() {
        return getStreamDelayTimeInfoNative();
    }

    public long GetStreamLoadingTime() {
        return getStreamLoadingTimeInfoNative();
    }

    public long GetVideoBufferCount() {
        return getVideoBufferCountNative();
    }

    public long GetAudioBufferCount() {
        return getAudioBufferCountNative();
    }

    public long GetStreamBitrate() {
        return getStreamBitrateNative();
    }

    public long GetStreamTotalSize() {
        return getStreamTotalSizeNative();
    }

    /**
     * Runs on the player thread after any earlier queued work. The listener is read once native
     * stop returns, and onTaldelorLiveStop is delivered on the main thread.
     */
    public void stop() {
        TaldelorLog.d(TAG, "stopping sdk");
        mPlayerHandler.post(new Runnable() {
            @Override
            public final void run() {
                TaldelorLog.d(TAG, "stopTaldelorLiveNative");
                stopTaldelorLiveNative();
                TaldelorLog.d(TAG, "stopTaldelorLiveNative done");
                // Read once each: destroy may null both fields while this runs on the player thread.
                final TaldelorLiveListener listener = mTaldelorLiveListener;
                final Handler handler = mHandler;
                if (listener != null && handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onTaldelorLiveStop();
                        }
                    });
                }
            }
        });
    }

    // to listener
    private void TaldelorLiveExceptionStop() {
        // Delivers onTaldelorLiveInterruptDone on the main thread. Nothing is posted once the
        // listener has been cleared or destroy has nulled mHandler.
        final TaldelorLiveListener listener = mTaldelorLiveListener;
        final Handler handler = mHandler;
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onTaldelorLiveInterruptDone();
                }
            });
        }
    }

    /**
     * Forwards width and height unchanged to onGetVideoSize on the main thread.
     */
    private void TaldelorLiveFindVideoSize(final int width, final int height) {
        final TaldelorLiveListener listener = mTaldelorLiveListener;
        final Handler handler = mHandler;
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    listener.onGetVideoSize(width, height);
                }
            });
        }
    }

    public native void attachTaldelorLiveSurface(Surface surface);

    public void play() {
        mPlayerHandler.post(new Runnable() {
            public final void run() {
                // A failed resume is caught rather than thrown. The listener always gets
                // onTaldelorLivePlay, with null meaning the resume succeeded.
                TaldelorNotLivePlayingException exception = null;
                try {
                    resumeTaldelorLiveNative();
                } catch (TaldelorNotLivePlayingException ex) {
                    exception = ex;
                }
                final TaldelorNotLivePlayingException error = exception;
                final TaldelorLiveListener listener = mTaldelorLiveListener;
                final Handler handler = mHandler;
                if (listener != null && handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            listener.onTaldelorLivePlay(error);
                        }
                    });
                }
            }
        });
    }

    public native void stopTaldelorLiveRenderFrame();

    // called from native code
    private Bitmap prepareFrame(int width, int height) {
        // Allocates a new ARGB_8888 bitmap, 4 bytes per pixel, on every call, so a 1280x720 frame
        // takes 3,686,400 bytes.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    // called from native code
    private AudioTrack prepareAudioTrack(int samplerate, int channels) {
        int channelConfig;
        // 1 maps to mono, while 2 and any other count map to stereo, so a 6-channel stream first
        // tries stereo.
        if (channels == 1) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (channels == 2) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        } else {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        int bufferSize = 0;
        int sampleformat = AudioFormat.ENCODING_PCM_16BIT;
        // The loop ends only by returning a track or by rethrowing.
        do {
            try {
                final int minBufferSize = AudioTrack.getMinBufferSize(samplerate, channelConfig, sampleformat);

                // Doubles the platform minimum, so a minimum of 3528 bytes gives a 7056-byte
                // buffer.
                bufferSize = minBufferSize << 1;
                return new AudioTrack(AudioManager.STREAM_MUSIC, samplerate,
                                                channelConfig, sampleformat,
                                                bufferSize, AudioTrack.MODE_STREAM);
            } catch (IllegalArgumentException e) {
                // Steps the channel count down after each rejection. For 6 channels: stereo fails,
                // the count drops to 2 and stereo is retried, then mono is tried, and a mono
                // failure rethrows, for at most three attempts.
                if (channels > 2) {
                    channels = 2;
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                } else if (channels > 1) {
                    channels = 1;
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                } else {
                    throw e;
                }
            }
        } while(true);
    }

    private native void stopTaldelorLiveNative();

    private native void releaseTaldelorLiveNative();

    private native void pauseTaldelorLiveNative();

    private native long getStreamDelayTimeInfoNative();

    private native long getStreamLoadingTimeInfoNative();

    private native long getAudioBufferCountNative();

    private native long getVideoBufferCountNative();

    private native long getStreamBitrateNative();

    private native long getStreamTotalSizeNative();

    private native void resumeTaldelorLiveNative() throws TaldelorNotLivePlayingException;

    private native int muteTaldelorLiveNative(int flag);
    /*
     * return = 0: no error
     */
    private native int initTaldelorLiveNative(int flag);

    public void setDataSource(final String path) {
        // No headers and an unknown stream type for both type arguments.
        setDataSource(path, null, UNKNOWN_STREAM, UNKNOWN_STREAM);
    }

    /**
     * A negative native result becomes a TaldelorLiveDataSourceError. Zero or above reports a null
     * error.
     */
    public void setDataSource(final String path, final Map<String, String> headers, final int streamtype, final int wanttype) {
        mPlayerHandler.post(new Runnable() {
            public final void run() {
                TaldelorLog.d("TaldelorLivePlayer", "setDataSource " + path);
                // Runs on the player thread, so it waits behind any play or stop posted earlier.
                int ret = setTaldelorLiveDataNative(path, headers, streamtype, wanttype);
                final TaldelorLiveDataSourceError err = (ret < 0) ? (new TaldelorLiveDataSourceError(ret)) : null;

                TaldelorLog.d("TaldelorLivePlayer", "setDataSource end");

                final TaldelorLiveListener listener = mTaldelorLiveListener;
                final Handler handler = mHandler;
                if (listener != null && handler != null) {
                    handler.post(new Runnable() {
                        public final void run() {
                            listener.onTaldelorLiveDataSourceLoaded(err);
                        }
                    });
                }
            }
        });
    }

    private native int setTaldelorLiveDataNative(String file, Map<String, String> headers, int type, int want);

    public TaldelorLiveListener getTaldelorLiveListener() {
        return this.mTaldelorLiveListener;
    }

    public void setListener(final TaldelorLiveListener listener) {
        // Plain field write. Queued tasks read the field only after their native call returns, so
        // a listener set later still gets the results of commands queued before it.
        this.mTaldelorLiveListener = listener;
    }

    public void cleanListener() {
        this.mTaldelorLiveListener = null;
    }

    public void destroy() {
        TaldelorLog.d(TAG, "destroying sdk");
        cleanListener();
        // Kept in a local because the field is nulled just after posting, while the queued task
        // still needs this handler's looper to quit it.
        final Handler playerHandler = mPlayerHandler;
        if (mPlayerHandler != null) {
            mPlayerHandler.post(new Runnable() {
                public final void run() {
                    TaldelorLog.d(TAG, "releaseTaldelorLiveNative");
                    stopTaldelorLiveNative();
                    releaseTaldelorLiveNative();
                    // Tasks queued before destroy run first, so native stop and release come after
                    // any pending play or setDataSource.
                    mRenderedFrame = null;
                    TaldelorLog.d(TAG, "quit thread");
                    // Quitting the looper ends the HandlerThread, and later posts to it do not
                    // run.
                    playerHandler.getLooper().quit();
                }
            });
            mPlayerHandler = null;
        }

        if (mHandler != null) {
            // Drops listener callbacks already posted to the main thread but not yet run. Queued
            // player tasks that later read a null mHandler post nothing.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }
}
