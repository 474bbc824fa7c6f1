// Stand-in for Play services' LocationRequest: the wanted priority and update interval.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_LOW_POWER = 104;

    /**
     * Play services defaults to balanced power accuracy; this stub starts at PRIORITY_LOW_POWER.
     */
    private int priority = PRIORITY_LOW_POWER;
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }
}
