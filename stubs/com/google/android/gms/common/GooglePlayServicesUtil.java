// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services). The
// stand-in map needs no Play services, so they are always reported as available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /**
     * Returns ConnectionResult.SUCCESS (0).
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        // The context is ignored; the real method checks the Play services installed on the
        // device.
        return 0;
    }
}
