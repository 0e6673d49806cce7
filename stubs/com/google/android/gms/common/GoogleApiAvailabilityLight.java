// Stand-in for Google Play services' availability check: in this build the services are the
// stand-ins under stubs/, so they are always present.
package com.google.android.gms.common;

public final class GoogleApiAvailabilityLight {
    public static final int SUCCESS = 0;

    /**
     * This one is static and takes no Context, unlike Play services, where it is an instance
     * method that is given the Context to check.
     */
    public static int isGooglePlayServicesAvailable() {
        return SUCCESS;
    }
}
