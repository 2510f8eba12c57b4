/*
 * Background location ("始终允许"): whether it is granted, the settings label for it, and the
 * system page where the user grants it.
 */
package com.seltera.sentinel;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

final class LocationPermissions {
    private LocationPermissions() {
    }

    /** Before Android 10 the foreground grant covers the background too. */
    static boolean hasBackgroundLocation(Context context) {
        String perm = Build.VERSION.SDK_INT >= 29
                ? Manifest.permission.ACCESS_BACKGROUND_LOCATION : Manifest.permission.ACCESS_FINE_LOCATION;
        return context.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    static String describeBackgroundStatus(Context context) {
        if (hasBackgroundLocation(context)) return "后台定位：始终允许";
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return "后台定位：仅使用期间允许（点此改为「始终允许」）";
        }
        return "后台定位：未授权（点此去授权）";
    }

    /** Opens this app's page in the system settings. */
    static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }
}
