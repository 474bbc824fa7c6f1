// Stand-in for Play services maps' MarkerOptions: the settings a new Marker is made with.
package com.google.android.gms.maps.model;

public class MarkerOptions {

    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean visible = true;
    /**
     * Stored, but Marker here never reads it, so markers cannot be dragged, unlike in the Maps
     * SDK.
     */
    boolean draggable;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }
}
