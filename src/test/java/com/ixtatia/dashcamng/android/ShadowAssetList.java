/*
 * Replaces AssetManager's native listing in Robolectric tests by cutting the stock shadow's
 * recursive list down to one level.
 */
package com.ixtatia.dashcamng.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.util.LinkedHashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Robolectric lists an asset folder of the APK recursively (list("html") gives "en/TERMS_OF_USE");
 * a device lists the folder's own entries ("en"). This shadow gives the device's answer.
 */
@Implements(AssetManager.class)
public class ShadowAssetList extends ShadowArscAssetManager14 {
    @Implementation
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // The set drops repeats, since every file in a folder yields that folder's name, and it
        // keeps first-seen order.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        for (String entry : ShadowArscAssetManager14.nativeList(ptr, path)) {
            // Keeps the first path segment: "en/TERMS_OF_USE" becomes "en", and a plain file name
            // stays as it is.
            names.add(entry.split("/")[0]);
        }
        return names.toArray(new String[0]);
    }
}
