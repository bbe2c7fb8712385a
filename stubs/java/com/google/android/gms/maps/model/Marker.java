// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this app:
// the served play-services-maps is AndroidX and needs Google Play services. See README, stubs.
package com.google.android.gms.maps.model;

import android.view.View;

/**
 * A marker on the map. Each change redraws the map view that shows it.
 */
public final class Marker {

    private final View mapView;
    private LatLng position;
    private String title;
    private boolean infoWindowShown;

    /**
     * Made by GoogleMap.addMarker, which passes the view that draws it.
     */
    public Marker(MarkerOptions options, View mapView) {
        this.position = options.getPosition();
        this.mapView = mapView;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latLng) {
        position = latLng;
        mapView.invalidate();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        mapView.invalidate();
    }

    /**
     * The title is drawn above the marker from now on.
     */
    public void showInfoWindow() {
        infoWindowShown = true;
        mapView.invalidate();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
