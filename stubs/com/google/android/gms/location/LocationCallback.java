// Stand-in for fused location (com.google.android.gms.location): the served client only talks to the
// Google Play services app, which no machine here has. It answers from Android's LocationManager.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
