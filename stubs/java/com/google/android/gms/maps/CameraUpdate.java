// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this app:
// the served play-services-maps is AndroidX and needs Google Play services. See README, stubs.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where the camera goes: a centre and a zoom level. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
