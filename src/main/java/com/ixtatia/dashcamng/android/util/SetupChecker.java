/*
 * Static-only helper: the private constructor blocks instances, and its one check returns a
 * constant instead of reading any stored state.
 */
package com.ixtatia.dashcamng.android.util;

/**
 * Start-up gate asked by SplashActivity.checkLicenseAndProceed. A true result makes the splash
 * finish without opening another screen.
 */
public final class SetupChecker {

    private SetupChecker() {
    }

    /**
     * Nothing in the app records a completed setup, so a normal start is never ended here and the
     * splash goes on with its routing.
     */
    public static boolean isComplete() {
        return false;
    }
}
