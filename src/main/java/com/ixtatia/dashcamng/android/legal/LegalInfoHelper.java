package com.ixtatia.dashcamng.android.legal;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import app.legal.model.LocalLegalInfoPackage;

import com.ixtatia.dashcamng.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Class with helper methods, that centralizes logic to get local legal info.
 */
public class LegalInfoHelper {

    static private final String TAG = "com.ixtatia.dashcamng.android.h.a.a";

    /**
     * The result is only the first two characters of the tag, so "de-DE" becomes "de". A tag
     * shorter than two characters throws StringIndexOutOfBoundsException.
     */
    static private String normalizeLanguageTag(String tag) {
        tag = tag.replaceAll("-Hans-", "-");
        tag = tag.replaceAll("et-EE", "et-ET");
        tag = tag.replaceAll("in-ID", "id-ID");
        return tag.substring(0, 2);
    }

    /**
     * Returns a List<String> containing all of the languages for which local legal info data
     * exist under /html/ in the app assets, or null if they can't be listed.
     */
    public static List<String> listLanguages(Context context) {
        AssetManager assetManager = context.getAssets();
        String[] files;
        try {
            files = assetManager.list("html");
        } catch (IOException e) {
            Log.e(TAG, "No languages found!\n");
            return null;
        }
        // The returned list is fixed-size and backed by the array, so add or remove throws
        // UnsupportedOperationException.
        return Arrays.asList(files);
    }

    /**
     * Returns the preferred Language code to be used if local legal info is to be displayed.
     *
     * @param context A reference to the Android application context.
     * @return Preferred language code
     */
    public static String detectLanguage(Context context) {
        List<String> languages = listLanguages(context);
        String lang = Locale.getDefault().toLanguageTag();
        lang = normalizeLanguageTag(lang);
        // Matching is by prefix, so "de" matches an asset folder named "de-DE". If listing failed
        // or no folder matches, "en" is returned without checking that it exists.
        if (languages != null)
            for (String l : languages) {
                if (l.startsWith(lang))
                    return lang.substring(0, 2);
            }

        return "en";
    }

    /**
     * Builds one package per folder name, using the folder's first two characters as the language
     * code. Paths are relative to the assets, e.g. "de-DE" gives "html/de-DE/TERMS_OF_USE". A null
     * list or a name under two characters throws.
     */
    public static ArrayList<LocalLegalInfoPackage> buildInfoPaths(List<String> languages) {


        ArrayList<LocalLegalInfoPackage> result = new ArrayList<>(languages.size());
        for (String l : languages) {
            Logger.debugTagged("DashCamNg", "generateLegalInfoPathPackageList : " + l, true);
            String basePath = "html/" + l + "/";
            LocalLegalInfoPackage localLegalInfoPackage = new LocalLegalInfoPackage(l.substring(0, 2),
                    basePath + "INFORMATION_ABOUT",
                    basePath + "APP_DESCRIPTION",
                    basePath + "TERMS_OF_USE",
                    basePath + "DATA_PROTECTION_NOTICE",
                    basePath + "FOSS_INFORMATION",
                    basePath + "THIRD_PARTY_CONTENT",
                    basePath + "LEGAL_NOTICE");

            result.add(localLegalInfoPackage);
        }
        return result;
    }

}
