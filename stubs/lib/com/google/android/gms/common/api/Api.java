// Stand-in for Play services' Api: a service that a GoogleApiClient is built with; it is told
// when the client disconnects.
package com.google.android.gms.common.api;

public class Api {

    protected void onDisconnect(GoogleApiClient client) {
    }
}
