/*
 * Pins the line for isFirmwareUpdateAvailable: a comma is read like a dot, a third part does not
 * lift 1.04.9 up to the bundled version, and any version equal to or above it gives false.
 */
package com.ixtatia.dashcamng.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The version rule behind the firmware notice: the bundled firmware is 1.05.
 */
public class AppUtilsTest {

    @Test
    public void firmwareUpdateOnlyForCameraVersionsBelowTheBundledOne() {
        assertTrue(AppUtils.isFirmwareUpdateAvailable("1.04"));
        assertTrue(AppUtils.isFirmwareUpdateAvailable("1,04"));
        assertTrue(AppUtils.isFirmwareUpdateAvailable("1.04.9"));
        assertFalse(AppUtils.isFirmwareUpdateAvailable("1.05"));
        assertFalse(AppUtils.isFirmwareUpdateAvailable("1.05.2"));
        assertFalse(AppUtils.isFirmwareUpdateAvailable("1.06"));
    }
}
