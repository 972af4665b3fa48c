/*
 * Writes debug logs through android.util.Log, and every method writes only while
 * Peak.isDebugEnabled() is true. The formatting overload builds its message with String.format and
 * then hands it to the plain debug overload. That overload sends the text through logChunk, which
 * splits long messages into pieces of at most 4000 bytes.
 */
package net.renroria.peakapi.internal;

import android.util.Log;

import net.renroria.peakapi.Peak;

public class PeakLog {
    private final static String TAG = "Peak-PeakLog";

    private static final int CHUNK_SIZE = 4000;

    /**
     * A null args array skips formatting. A bad pattern or a mismatched argument throws inside the
     * try and is reported with Log.e instead of reaching the caller.
     */
    public static void d(String tag, String text, Object... args) {
        boolean d = Peak.isDebugEnabled();
        try {
            if (d) {
                if (args == null) {
                    d(tag, text);
                } else {
                    String s = String.format(text, args);
                    d(tag, s);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Log problem with:" + text, e);
        }

    }


    public static void d(String tag, String text) {
        if (Peak.isDebugEnabled()) {
            logChunk(tag, text);
        }
    }

    public static void w(String tag, String text) {
        if (Peak.isDebugEnabled()) {
            Log.w(tag, text);
        }
    }

    public static void e(String tag, String text) {
        if (Peak.isDebugEnabled()) {
            Log.e(tag, text);
        }
    }

    public static void e(String tag, Throwable t) {
        if (Peak.isDebugEnabled()) {
            Log.e(tag, t.getMessage(), t);
        }
    }

    public static void e(String tag, String text, Throwable t) {
        if (Peak.isDebugEnabled()) {
            Log.e(tag, text, t);
        }
    }

    private static void logChunk(String tag, String msg) {
        // Size is counted in bytes of the default charset. For example, a 9000-byte message is
        // written as three entries of 4000, 4000 and 1000 bytes.
        byte[] data = msg.getBytes();
        int length = data.length;
        if (length <= CHUNK_SIZE) {
            Log.d(tag, msg);
            return;
        }
        for (int i = 0; i < length; i += CHUNK_SIZE) {
            int count = Math.min(length - i, CHUNK_SIZE);
            try {
                Log.d(tag, new String(data, i, count));
            } catch (Exception e) {
                Log.e(TAG, "Log problem with:" + msg, e);
            }
        }
    }

}
