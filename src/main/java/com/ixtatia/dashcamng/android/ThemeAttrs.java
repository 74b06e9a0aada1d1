/*
 * Holds a one-element attribute array, filled once when the class loads.
 */
package com.ixtatia.dashcamng.android;

public final class ThemeAttrs
{
    public static final int[] attrs;

    static {
        attrs = new int[] {
            2130968800
        };
    }
}
