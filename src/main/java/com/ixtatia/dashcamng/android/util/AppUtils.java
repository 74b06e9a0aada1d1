/*
 * Static helpers shared across the app. They compare stored device versions with fixed release
 * strings, do view-geometry and density arithmetic, format numbers and durations as text, paint a
 * text gradient, and turn a list of FileInfo records into a JSON array string. None of the methods
 * keeps state, so they can be called in any order.
 */
package com.ixtatia.dashcamng.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixtatia.dashcamng.android.R;
import com.ixtatia.dashcamng.android.model.FileInfo;
import com.ixtatia.dashcamng.android.preferences.SettingPreferences;
import com.ixtatia.dashcamng.android.view.DaimlerTextView;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    // Compares the bundled firmware release with the given version; when only one of them is longer
    // than four characters, just its first four characters are compared.
    static public boolean isFirmwareUpdateAvailable(String fwVersion) {
        // Version strings are compared with String.compareTo, which orders them character by
        // character rather than numerically. Commas are replaced by dots first, so "1,04" compares
        // as "1.04".
        String latestRelease = "1.05".replace(",", ".");
        String lowerRelease = fwVersion.replace(",", ".");

        boolean isNewVersionAvailable;
        // Example: for fwVersion "1.04a", the release string has length 4 and the input has length
        // 5. "1.05" is compared with "1.04", the result is positive, and the method returns true.
        if(latestRelease.length() == 4 && lowerRelease.length() > 4) {
            isNewVersionAvailable = !(latestRelease.compareTo(lowerRelease.substring(0, 4)) <= 0);
            Logger.debug("new firmware available 1 --> " + isNewVersionAvailable);
        } else if(lowerRelease.length() == 4 && latestRelease.length() > 4) {
            isNewVersionAvailable = !(latestRelease.substring(0, 4).compareTo(lowerRelease) <= 0);
            Logger.debug("new firmware available 2 --> " + isNewVersionAvailable);
        } else {
            isNewVersionAvailable = !(latestRelease.compareTo(lowerRelease) <= 0);
            Logger.debug("new firmware available 3 --> " + isNewVersionAvailable);
        }

        return isNewVersionAvailable;
    }

    /**
     * The checks run in a fixed order: firmware, micom, front radar, rear radar. The first one
     * that reports a newer bundled version returns true. An empty stored micom or radar version is
     * skipped, but the firmware check always runs.
     */
    static public boolean hasAnyUpdateAvailable(SettingPreferences settingPreferences) {
        String fwVersion = settingPreferences.getString("fw_version");
        String ucomVersion = settingPreferences.getString("micom_version");
        String radarFrontVersion = settingPreferences.getString("radar_front_version");
        String radarRearVersion = settingPreferences.getString("radar_rear_version");

        Logger.debug(fwVersion + " // " + "1.05" +" // " + ("1.05".replaceAll(",", ".").compareTo(fwVersion.replaceAll(",", "."))>0));
        if(isFirmwareUpdateAvailable(fwVersion)) {
            Logger.debug("new firmware available");
            return true;
        } else if(!TextUtils.isEmpty(ucomVersion)
                && "1.03".replaceAll(",", ".").compareTo(ucomVersion.replaceAll(",", "."))>0) {
            Logger.debug("new ucom available");
            return true;
        } else if(!TextUtils.isEmpty(radarFrontVersion)
                && "0.00".replaceAll(",", ".").compareTo(radarFrontVersion.replaceAll(",", "."))>0) {
            Logger.debug("new front radar available");
            return true;
        } else if(!TextUtils.isEmpty(radarRearVersion)
                && "0.00".replaceAll(",", ".").compareTo(radarRearVersion.replaceAll(",", "."))>0) {
            Logger.debug("new rear radar available");
            return true;
        } else {
            return false;
        }
    }

    /**
     * x and y must be screen coordinates, because the bounds come from getLocationOnScreen. Only
     * the vertical bounds get the 20 px margin; the horizontal bounds match the view's edges
     * exactly.
     */
    public static boolean isPointInView(View v, int x, int y) {

        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        int left = loc[0];
        int top = loc[1];

        final int leftBound = left;
        final int topBound = top - 20;
        final int rightBound = left + v.getWidth();
        final int bottomBound = top + v.getHeight() + 20; //Add 20 so that we have some tolerance when tapping.
        return (x >= leftBound && x <= rightBound && y >= topBound && y <= bottomBound);
    }

    public static int dpToPx(Context context, int value) {

        // Example: at a density of 2.75, a value of 12 dp becomes round(33.0) = 33 px.
        return  Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static String formatSignedFloat(float value, int precision) {
        // Only values above zero get "+". Zero itself gets "-": with precision 2 it formats as
        // "-0.00".
        String sign = (value > 0) ? "+" : "-";
        String fmt = "%." + precision + "f";
        return sign + String.format(fmt, Math.abs(value));
    }

    public static String removeDigitBeforeDecimal(String value) {
        // The method removes the single character just before the first dot. "0.5" becomes ".5"
        // and "12.5" becomes "1.5". A string with no dot, or one that starts with a dot, is
        // returned unchanged.
        if (value.indexOf(".") >= 1) {
            return (new StringBuilder(value)
                    .delete(value.indexOf(".") - 1, value.indexOf("."))).toString();
        }
        return value;
    }

    // duration is given in seconds
    public static String formatDuration(int duration) {
        // Example: 3725 s gives hour 1, minutes 62 - 60 = 2, seconds 3725 - 3600 - 120 = 5. The
        // result is "01:02:05".
        int hour = duration / (60 * 60);
        int minutes = (duration / 60) - hour * 60;
        int seconds = duration - hour * (60 * 60) - (minutes * 60);

        String strHr = hour >= 10 ? String.valueOf(hour) : "0" + String.valueOf(hour);
        String strMin = minutes >= 10 ? String.valueOf(minutes) : "0" + String.valueOf(minutes);
        String strSec = seconds >= 10 ? String.valueOf(seconds) : "0" + String.valueOf(seconds);
        return strHr + ":" + strMin + ":" + strSec;
    }

    public static String getAppVersionName(Context context) {
        // If the package lookup fails, the error is logged and the empty string is returned.
        String versionName = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.errorIf("NameNotFoundException e : " + e.toString(), true);
        }

        return versionName;
    }


    public static void applyTextGradient(boolean bLeftToRight, DaimlerTextView textView) {
        // The width is that of the text as the paint measures it, not the view's width. It sets
        // the far end of the gradient.
        float textViewWidth = textView.getPaint().measureText(textView.getText().toString());
        String languageTag = Locale.getDefault().toLanguageTag();
        String[] colorFirstHexList = {"FFffffff", "22f2f2f2"};
        String[] colorSecondHexList = {"22f2f2f2", "FFffffff"};
        int[] colors = new int[2];

        for (int i = 0; i < 2; i++) {
            colors[i] = Color.parseColor("#" + (bLeftToRight ? colorFirstHexList[i] : colorSecondHexList[i]));
        }

        // For Arabic language tags, a flat color resource replaces the shader, so no gradient is
        // drawn.
        if(!TextUtils.isEmpty(languageTag) && languageTag.startsWith("ar")) {
            textView.setTextColor(ContextCompat.getColor(textView.getContext(), R.color.color_666666));
        } else {
            // The gradient runs horizontally from x = 180 to the text width, or to 0 when the
            // direction is reversed. The color pair is also swapped with the direction. CLAMP
            // extends the end colors beyond that span.
            Shader textShader = new LinearGradient(180, 0, bLeftToRight ? textViewWidth : 0, textView.getTextSize(),
                    colors, null, Shader.TileMode.CLAMP);
            textView.getPaint().setShader(textShader);
        }
    }

    /**
     * Each FileInfo becomes one JSON object with nine keys, paired with the getters exactly as
     * listed, in list order. An empty list gives "[]".
     */
    static public String recordsToJson(List<FileInfo> recordList) {
        JSONArray list = new JSONArray();
        for(FileInfo info: recordList) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("recMode", info.getEventType());
                obj.put("fileName", info.getName());
                obj.put("fileUrl", info.getUrl());
                obj.put("fileImageRearUrl", info.getFolder());
                obj.put("imageSize", info.getTime());
                obj.put("latitude", info.getSpeed());
                obj.put("longitude", info.getGForce());
                obj.put("contentUri", info.getLabel());
                obj.put("imageRearContentUri", info.getLocation());
                list.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
                // A single failed put discards the whole result: the method returns null, not a
                // partial array.
                return null;
            }
        }

        return list.toString();

    }
}
