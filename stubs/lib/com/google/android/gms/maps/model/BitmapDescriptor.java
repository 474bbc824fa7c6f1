// Stand-in for Play services maps' BitmapDescriptor: a marker icon, here a drawable resource id.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Read by the map view to draw the icon. */
    public int getResourceId() {
        return resourceId;
    }
}
