/*
 * Stand-in for Google Play services' InstantApps, which no reachable registry serves. The install
 * prompt belongs to the app store, so this only opens the app's store page.
 */
package com.google.android.gms.instantapps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class InstantApps {

    private InstantApps() {
    }

    /** Starts the store page of the activity's package for result with requestCode. */
    public static void showInstallPrompt(Activity activity, Intent postInstallIntent, int requestCode, String referrer) {
        Intent store = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        activity.startActivityForResult(store, requestCode);
    }
}
