/*
 * Static helpers that report whether the calling process or this app holds a permission, using
 * Context.checkCallingOrSelfPermission; the named helpers each fix a single permission string.
 */
package com.torvevex.gallerylib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionManager {
    public static boolean hasPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasReadStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean hasCameraPermission(Context context) {
        return hasPermission(context, Manifest.permission.CAMERA);
    }
}
