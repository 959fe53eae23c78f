package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for Google Play services' availability check. Play services count as available when
 * their package is installed on the device; otherwise they are missing, which the user can
 * resolve by installing them.
 */
public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    /**
     * A dialog that says what is wrong; for missing Play services its button opens their store
     * page with the given request code.
     */
    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Google Play services");
        if (errorCode == ConnectionResult.SERVICE_MISSING) {
            builder.setMessage("This game needs Google Play services, which are not installed on this device.")
                    .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + GOOGLE_PLAY_SERVICES_PACKAGE));
                            activity.startActivityForResult(intent, requestCode);
                        }
                    });
        } else {
            builder.setMessage("Google Play services error " + errorCode + ".");
        }
        return builder.setNegativeButton("Cancel", null).create();
    }
}
