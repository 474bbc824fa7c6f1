// Stand-in for Play services maps' GoogleMap: keeps the markers and the camera, reports camera moves,
// marker and info-window clicks to the listeners, and redraws its MapCanvas.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<Marker>();
    View view;

    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private Marker infoWindowMarker;
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable idle = new Runnable() {
        @Override
        public void run() {
            if (cameraIdleListener != null) {
                cameraIdleListener.onCameraIdle();
            }
        }
    };

    /** Kept only: the stand-in has no location layer to draw. */
    public void setMyLocationEnabled(boolean enabled) {
        // No location permission is checked, unlike Play services, which throws SecurityException
        // without one.
        myLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update.apply(camera), true);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                markerChanged(made[0]);
            }
        });
        markers.add(made[0]);
        redraw();
        return made[0];
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        redraw();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** The camera moved: onCameraMove now; onCameraIdle once the move has settled (posted). */
    void moveCamera(CameraPosition position, boolean settled) {
        camera = position;
        redraw();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
        handler.removeCallbacks(idle);
        if (settled) {
            handler.post(idle);
        }
    }

    /** The marker whose info window is open (one at a time), or null. */
    Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    void clickMarker(Marker marker) {
        // When no listener handles the click, only the info window opens; Play services also
        // centers the camera on the marker.
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.showInfoWindow();
        }
    }

    void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    void clickMap() {
        if (infoWindowMarker != null) {
            infoWindowMarker.hideInfoWindow();
        }
    }

    void cameraSettled() {
        handler.post(idle);
    }

    private void markerChanged(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        if (marker.isInfoWindowShown() && marker != infoWindowMarker) {
            Marker previous = infoWindowMarker;
            infoWindowMarker = marker;
            if (previous != null) {
                previous.hideInfoWindow();
            }
        } else if (!marker.isInfoWindowShown() && marker == infoWindowMarker) {
            infoWindowMarker = null;
        }
        redraw();
    }

    private void redraw() {
        if (view != null) {
            view.invalidate();
        }
    }
}
