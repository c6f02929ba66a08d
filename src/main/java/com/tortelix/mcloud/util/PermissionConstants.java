/*
 * Permission name groups: external storage read and write together, and camera on its own.
 */
package com.tortelix.mcloud.util;

import android.Manifest;

public class PermissionConstants {
    public static String[] storagePermissions = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static String[] cameraPermissions = {
            Manifest.permission.CAMERA};
}
