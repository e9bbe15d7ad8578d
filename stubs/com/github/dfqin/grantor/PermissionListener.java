/*
 * Stand-in for grantor's PermissionListener (the served release needs the unserved Android support
 * library); only the members that IPermissionUtils calls.
 */
package com.github.dfqin.grantor;

import androidx.annotation.NonNull;

public interface PermissionListener {

    void permissionGranted(@NonNull String[] permissions);

    void permissionDenied(@NonNull String[] permissions);
}
