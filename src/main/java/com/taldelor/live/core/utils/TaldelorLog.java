/*
 * Forwards debug messages to Android's Log.d under the caller's tag.
 */
package com.taldelor.live.core.utils;

import android.util.Log;

public class TaldelorLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
