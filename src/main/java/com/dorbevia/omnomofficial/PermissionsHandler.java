/*
 * Checks one runtime permission and asks for it when it is missing, first showing a rationale
 * toast if the system says one is due. MainActivity forwards the user's answer to
 * onRequestPermissionsResult, which only logs it.
 */
package com.dorbevia.omnomofficial;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import static java.util.logging.Logger.getAnonymousLogger;

public class PermissionsHandler {
    /**
     * Must match the case in onRequestPermissionsResult; results for any other code are ignored.
     */
    public static final int WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 1;

    protected static void checkAndHandlePermission(final Activity activity, final String permission,
                                                   final String rationaleString, final int permissionReqCode) {
        // Below API 23, permissions are granted at install, so nothing is checked or requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkPermission(activity, permission)) {
                getAnonymousLogger().info("Permission for WRITE_EXTERNAL_STORAGE is already granted");
            } else {
                getAnonymousLogger().info("Missing WRITE_EXTERNAL_STORAGE permission");
                requestPermission(activity, permission, rationaleString, permissionReqCode);
            }
        }
    }

    protected static boolean checkPermission(final Activity activity, final String permission) {
        int result = ContextCompat.checkSelfPermission(activity, permission);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    protected static void requestPermission(final Activity activity, final String permission,
                                            final String rationaleString, final int permissionReqCode) {
        // True after an earlier denial; the toast only explains, and the request is made either
        // way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Toast.makeText(activity, rationaleString, Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, permissionReqCode);
    }

    protected static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE:
                // An empty array means the request was interrupted, and it is logged as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted");
                } else {
                    Log.e("value", "Permission Denied");
                }
                break;
        }
    }
}
