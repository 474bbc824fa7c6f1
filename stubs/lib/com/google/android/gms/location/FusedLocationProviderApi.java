// Stand-in for Play services' FusedLocationProviderApi: updates and the last location come from
// Android's LocationManager (every enabled provider but "passive"); disconnecting the client stops them.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi extends Api {

    private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> updates =
            new HashMap<GoogleApiClient, Map<LocationListener, android.location.LocationListener>>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager manager = locationManager(client);
        Map<LocationListener, android.location.LocationListener> relays = updates.get(client);
        if (relays == null) {
            relays = new HashMap<LocationListener, android.location.LocationListener>();
            updates.put(client, relays);
        }
        android.location.LocationListener relay = relays.get(listener);
        if (relay == null) {
            relay = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            relays.put(listener, relay);
        }
        manager.removeUpdates(relay);
        for (String provider : manager.getProviders(true)) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                // Only the request's interval is used, with a minimum distance of 0; its priority
                // is ignored, unlike Play services, which chooses power and accuracy from it.
                manager.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
            }
        }
    }

    /** The newest last known location of the enabled providers, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = locationManager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    @Override
    protected void onDisconnect(GoogleApiClient client) {
        Map<LocationListener, android.location.LocationListener> relays = updates.remove(client);
        if (relays != null) {
            LocationManager manager = locationManager(client);
            for (android.location.LocationListener relay : relays.values()) {
                manager.removeUpdates(relay);
            }
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
