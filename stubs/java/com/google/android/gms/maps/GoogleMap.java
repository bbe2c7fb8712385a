// Stand-in for the Google Maps Android API (com.google.android.gms.maps), written for this app:
// the served play-services-maps is AndroidX and needs Google Play services. See README, stubs.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map's model: markers, camera, my-location layer and listeners, drawn by a plain view. The
 * view uses an equirectangular projection around the camera: at zoom z the whole world is
 * 256 * 2^z dp wide, and a degree of latitude is as long as a degree of longitude.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final Context context;
    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private OnMapClickListener mapClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private boolean myLocationEnabled;
    private Location myLocation;

    /**
     * Registered with the LocationManager while the my-location layer is on.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            view.invalidate();
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    GoogleMap(Context context) {
        this.context = context;
        this.view = new MapView(context);
    }

    View getView() {
        return view;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    /**
     * Turns the my-location layer on or off: while on, location changes from every enabled
     * provider are drawn and handed to the OnMyLocationChangeListener.
     *
     * @throws SecurityException without a location permission, as the real map does
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled) {
            for (String provider : locationManager.getProviders(true)) {
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
        } else {
            locationManager.removeUpdates(locationListener);
            myLocation = null;
            view.invalidate();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Moves the camera at once; this plain map does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
        view.invalidate();
    }

    /**
     * Stops the location updates when the map's view goes away.
     */
    void release() {
        if (myLocationEnabled) {
            setMyLocationEnabled(false);
        }
    }

    /**
     * Pixels per degree at the current zoom.
     */
    private double scale() {
        return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, cameraZoom) / 360.0;
    }

    private float toX(LatLng latLng) {
        // The longitude difference is wrapped, so a point across the date line is drawn on the
        // near side.
        double dLng = ((latLng.longitude - cameraTarget.longitude + 540.0) % 360.0) - 180.0;
        return (float) (view.getWidth() / 2.0 + dLng * scale());
    }

    private float toY(LatLng latLng) {
        return (float) (view.getHeight() / 2.0 - (latLng.latitude - cameraTarget.latitude) * scale());
    }

    LatLng fromScreen(float x, float y) {
        return new LatLng(cameraTarget.latitude - (y - view.getHeight() / 2.0) / scale(),
                cameraTarget.longitude + (x - view.getWidth() / 2.0) / scale());
    }

    /**
     * Plain background, my location as a blue dot, markers as red dots with their title above
     * once their info window is shown. A tap reports the LatLng under the finger.
     */
    private class MapView extends View {

        private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint myLocationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;

        MapView(Context context) {
            super(context);
            float density = getResources().getDisplayMetrics().density;
            radius = 8 * density;
            markerPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            myLocationPaint.setColor(Color.rgb(0x19, 0x76, 0xD2));
            textPaint.setColor(Color.rgb(0x21, 0x21, 0x21));
            textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE0));
            if (myLocation != null) {
                LatLng me = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                canvas.drawCircle(toX(me), toY(me), radius, myLocationPaint);
            }
            for (Marker marker : markers) {
                if (marker.getPosition() == null) {
                    continue;
                }
                float x = toX(marker.getPosition());
                float y = toY(marker.getPosition());
                canvas.drawCircle(x, y, radius, markerPaint);
                if (marker.isInfoWindowShown() && marker.getTitle() != null) {
                    String[] lines = marker.getTitle().trim().split("\n");
                    float lineHeight = textPaint.getFontSpacing();
                    for (int i = 0; i < lines.length; i++) {
                        canvas.drawText(lines[i], x, y - 2 * radius - (lines.length - 1 - i) * lineHeight, textPaint);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(fromScreen(event.getX(), event.getY()));
                }
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
