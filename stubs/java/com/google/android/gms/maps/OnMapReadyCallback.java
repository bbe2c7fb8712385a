// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this app:
// the served play-services-maps is AndroidX and needs Google Play services. See README, stubs.
package com.google.android.gms.maps;

/**
 * Told by SupportMapFragment.getMapAsync once the map can be used.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
