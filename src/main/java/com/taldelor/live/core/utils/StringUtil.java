/*
 * Turns a byte array into text by decoding it as UTF-8.
 */
package com.taldelor.live.core.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {
    public static String getString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
