// Stand-in for Play services maps' Marker: a point on the map with icon, title, snippet and info
// window; every change runs the map's redraw callback.
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private boolean visible;
    private boolean infoWindowShown;
    private final Runnable changed;

    /** Made by GoogleMap.addMarker; changed runs after each change. */
    public Marker(MarkerOptions options, Runnable changed) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        visible = options.visible;
        this.changed = changed;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        changed.run();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        changed.run();
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
        changed.run();
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        changed.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed.run();
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
        changed.run();
    }

    /** A removed marker is no longer drawn nor clicked. */
    public void remove() {
        infoWindowShown = false;
        setVisible(false);
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
        changed.run();
    }
}
