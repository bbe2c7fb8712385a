// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this app:
// the served play-services-maps is AndroidX and needs Google Play services. See README, stubs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {}

    /**
     * Centres the camera on latLng at the given zoom; each zoom step doubles the scale.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
