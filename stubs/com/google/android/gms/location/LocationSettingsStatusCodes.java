// Stand-in for fused location (com.google.android.gms.location): the served client only talks to the
// Google Play services app, which no machine here has. It answers from Android's LocationManager.
package com.google.android.gms.location;

public class LocationSettingsStatusCodes {

    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;
}
