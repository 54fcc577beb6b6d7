/*
 * Small working replacement for the APK expansion downloader library's Helpers (not served
 * here): the expansion file's name and where the Play Store saves it.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {

    /**
     * versionCode is a String here, where the library takes an int.
     */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, String versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName());
        return obbDir + File.separator + fileName;
    }
}
