/*
 * Logs through android.util.Log, prefixing each message with the calling file, method and line.
 * Nothing is logged while the static enabled flag is false, which is its initial value. The Tagged
 * and If variants also need their per-call flag to be true, and each method returns Log's result,
 * or 0 when skipped.
 */
package com.ixtatia.dashcamng.android.util;

import android.util.Log;

public class Logger {
    private static boolean enabled;

    private static String buildMessage(String message) {
        // Frame 4 is the code that called a public logging method. This holds only while
        // buildMessage is called straight from those methods; a deeper call chain would report the
        // wrong caller. Messages read like [Downloader.java > cancel > line.N] text.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[4];

        String callingClass = caller.getFileName();
        String callingMethod = caller.getMethodName();
        int callingLine = caller.getLineNumber();

        StringBuilder messageBuilder = new StringBuilder();
        messageBuilder.append("[");
        messageBuilder.append(callingClass);
        messageBuilder.append(" > ");
        messageBuilder.append(callingMethod);
        messageBuilder.append( " > line.");
        messageBuilder.append(callingLine);
        messageBuilder.append("] ");
        messageBuilder.append(message);
        return messageBuilder.toString();
    }

    public static int debug(String message) {
        if (!enabled) {
            return 0;
        }

        return Log.d("DashCamNg", buildMessage(message));
    }

    public static int debugTagged(String tag, String message, boolean enable) {
        if (!enabled) {
            return 0;
        }
        if (!enable) {
            return 0;
        }

        return Log.d(tag, buildMessage(message));
    }

    public static int debugIf(String message, boolean enable) {
        if (!enabled) {
            return 0;
        }
        if (!enable) {
            return 0;
        }

        return Log.d("DashCamNg", buildMessage(message));
    }

    public static int error(String message) {
        if (!enabled) {
            return 0;
        }

        return Log.e("DashCamNg", buildMessage(message));
    }

    public static int errorTagged(String tag, String message, boolean enable) {
        if (!enabled) {
            return 0;
        }
        if (!enable) {
            return 0;
        }

        return Log.e(tag, buildMessage(message));
    }

    public static int errorIf(String message, boolean enable) {
        if (!enabled) {
            return 0;
        }
        if (!enable) {
            return 0;
        }

        return Log.e("DashCamNg", buildMessage(message));
    }
}
