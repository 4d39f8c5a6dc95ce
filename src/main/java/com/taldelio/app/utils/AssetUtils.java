/*
 * Keeps copies of geoip.dat and geosite.dat from the APK assets in the app's internal files
 * directory. It copies again when the app's versionCode differs from the one saved in the
 * "geodat_prefs" preferences, or when either file is missing or below its minimum size. copyAssets
 * makes that decision once for both files and then saves the version, while forceUpdateAssets
 * always copies and saves. The size thresholds also act as the validity test, and copy failures
 * are logged rather than thrown.
 */
package com.taldelio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
    private static final String TAG = "AssetUtils";
    private static final String PREFS_NAME = "geodat_prefs";
    private static final String KEY_GEODAT_VERSION = "geodat_version";
    private static final long MIN_GEOIP_SIZE = 1000000L; // 1MB
    private static final long MIN_GEOSITE_SIZE = 100000L; // 100KB

    public static void copyAssets(Context context) {
        // One decision covers both files, so if only one file is invalid, both are copied again.
        boolean shouldUpdate = needsGeodatUpdate(context);
        copyAsset(context, "geoip.dat", shouldUpdate, MIN_GEOIP_SIZE);
        copyAsset(context, "geosite.dat", shouldUpdate, MIN_GEOSITE_SIZE);
        // The version is saved even if a copy only logged an error. A later call then relies on
        // the size check in needsGeodatUpdate to try again.
        if (shouldUpdate) {
            saveCurrentVersion(context);
        }
    }

    public static void forceUpdateAssets(Context context) {
        Log.d(TAG, "Force updating geodat files");
        copyAsset(context, "geoip.dat", true, MIN_GEOIP_SIZE);
        copyAsset(context, "geosite.dat", true, MIN_GEOSITE_SIZE);
        saveCurrentVersion(context);
    }

    public static boolean areGeodatFilesValid(Context context) {
        File geoipFile = new File(context.getFilesDir(), "geoip.dat");
        File geositeFile = new File(context.getFilesDir(), "geosite.dat");
        // A file exists but is too small, such as a truncated copy, counts as invalid.
        boolean geoipValid = geoipFile.exists() && geoipFile.length() >= MIN_GEOIP_SIZE;
        boolean geositeValid = geositeFile.exists() && geositeFile.length() >= MIN_GEOSITE_SIZE;
        Log.d(TAG, "Geodat validation: " +
              "geoip.dat valid=" + geoipValid + " (size=" + geoipFile.length() + "), " +
              "geosite.dat valid=" + geositeValid + " (size=" + geositeFile.length() + ")");
        return geoipValid && geositeValid;
    }

    private static boolean needsGeodatUpdate(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A missing entry reads as 0, and that is compared against the installed versionCode.
            int savedVersion = prefs.getInt(KEY_GEODAT_VERSION, 0);
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            int currentVersion = packageInfo.versionCode;
            if (savedVersion != currentVersion) {
                Log.d(TAG, "App version changed (" + savedVersion + " -> " + currentVersion + "), will update geodat files");
                return true;
            }
            if (!areGeodatFilesValid(context)) {
                Log.w(TAG, "Geodat files invalid or missing, will re-copy");
                return true;
            }
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get package info", e);
            return true;
        }
    }

    private static void saveCurrentVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putInt(KEY_GEODAT_VERSION, packageInfo.versionCode).apply();
            Log.d(TAG, "Saved geodat version: " + packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to save version", e);
        }
    }

    private static void copyAsset(Context context, String filename, boolean force, long minSize) {
        File targetFile = new File(context.getFilesDir(), filename);
        // A copy is skipped only when it is not forced and the existing file already meets the
        // size minimum.
        if (!force && targetFile.exists() && targetFile.length() >= minSize) {
            Log.d(TAG, "Asset " + filename + " already exists and valid (size=" + targetFile.length() + "), skipping copy.");
            return;
        }
        if (targetFile.exists()) {
            Log.d(TAG, "Deleting existing " + filename + " (forceUpdate=" + force + ", size=" + targetFile.length() + ")");
            targetFile.delete();
        }

        try (InputStream in = context.getAssets().open(filename);
             FileOutputStream out = new FileOutputStream(targetFile)) {
            // Streams the asset in 8 KB chunks and counts the bytes so the total can be checked
            // against minSize.
            byte[] buf = new byte[8192];
            int len;
            long totalCopied = 0;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                totalCopied += len;
            }
            out.flush();
            // A copy that comes out too small is left on disk and only logged. areGeodatFilesValid
            // will then report it as invalid, which makes the next copyAssets copy it again.
            if (totalCopied >= minSize) {
                Log.d(TAG, "Successfully copied asset " + filename + " (" + totalCopied + " bytes) to " + targetFile.getAbsolutePath());
            } else {
                Log.e(TAG, "Copied asset " + filename + " but size (" + totalCopied + ") is below minimum (" + minSize + ")");
            }
        } catch (IOException e) {
            // For example, an asset that cannot be opened ends up here. A partly written target
            // file may be left behind.
            Log.e(TAG, "Failed to copy asset " + filename, e);
        }
    }
}
