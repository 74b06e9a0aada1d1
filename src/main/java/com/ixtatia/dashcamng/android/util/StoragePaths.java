/*
 * Resolves the app's external and internal files folders once, in a single shared instance, and
 * builds folder paths under them. The constructor makes the Camera folder in both roots. Only the
 * two path strings are kept, not the Context, so later getInstance arguments are ignored.
 */
package com.ixtatia.dashcamng.android.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class StoragePaths {
    public static StoragePaths instance;
    private String privateRoot;
    private String externalRoot;

    private StoragePaths(Context context) {
        externalRoot = context.getExternalFilesDir(null).getPath();
        privateRoot = context.getFilesDir().getPath();
        createDir("/Camera/");
        Logger.debugIf("publicRootPath : " + externalRoot, true);
        Logger.debugIf("privateRootPath : " + privateRoot, true);
    }

    public static StoragePaths getInstance(Context context) {
        if (instance == null) {
            instance = new StoragePaths(context);
        }

        return instance;
    }

    /**
     * dirName must start and end with a separator, as in /Camera/, because it is appended to each
     * root as it is. mkdir makes one level only, and failures are not reported.
     */
    public void createDir(String dirName) {
        Logger.debugIf("createDir > dir name : " + dirName, true);
        String publicPath = externalRoot + dirName;

        File file = new File(publicPath);
        if (!file.exists()) {
            Logger.errorIf("create dir!", true);
            file.mkdir();
        } else {
            Logger.errorIf("already exist!", true);
        }

        String privatePath = privateRoot + dirName;

        File privateFile = new File(privatePath);
        if (!privateFile.exists()) {
            Logger.errorIf("create privateDir!", true);
            privateFile.mkdir();
        } else {
            Logger.errorIf("privateDir already exist!", true);
        }
    }

    public void deleteFile(String fileName) {
        // The canonical check makes names that climb out of the private camera folder, such as
        // ../x, do nothing. Failed resolution and missing or non-file paths are ignored too.
        String path = getPrivateCameraRoot() + fileName;
        final File file = new File(path);
        try {
            String basePath = new File(getPrivateCameraRoot()).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                return;
            }
        } catch (IOException e) {
            return;
        }
        if (file.isFile()) {
            file.delete();
        }
    }

    public String getCameraRoot() {
        return externalRoot + "/Camera/";
    }

    public String getPrivateCameraRoot() {
        return privateRoot + "/Camera/";
    }

    public String getTempRoot() {
        return privateRoot + "/Temp/";
    }

    public String getReportRoot() { return privateRoot + "/Report"; }
}
