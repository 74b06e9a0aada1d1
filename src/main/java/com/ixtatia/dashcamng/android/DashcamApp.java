/*
 * Application subclass whose one static flag, set through setTermsAccepted, starts false in every
 * new process and is shared by all code in it.
 */
package com.ixtatia.dashcamng.android;

import android.app.Application;

/**
 * The application class. It only keeps whether the terms of use were accepted in this process.
 */
public class DashcamApp extends Application {
    private static boolean termsAccepted;

    public static void setTermsAccepted(boolean accepted) {
        termsAccepted = accepted;
    }
}
