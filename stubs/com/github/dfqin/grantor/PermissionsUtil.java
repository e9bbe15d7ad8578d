/*
 * Stand-in for grantor's PermissionsUtil (the served release needs the unserved Android support
 * library). It shows no system prompt: it asks the system whether the context already holds each
 * permission, and reports granted when it holds all of them, otherwise denied.
 */
package com.github.dfqin.grantor;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsUtil {

    public static void requestPermission(Context context, PermissionListener listener, String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                listener.permissionDenied(permissions);
                return;
            }
        }
        listener.permissionGranted(permissions);
    }
}
