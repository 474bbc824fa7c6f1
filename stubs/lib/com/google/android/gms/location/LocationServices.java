// Stand-in for Play services' LocationServices: the fused location API, served from Android's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static final Api API = FusedLocationApi;
}
