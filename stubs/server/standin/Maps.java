// Part of the server stand-in: the maps host: nearby places, text search and the static map image, from a small set of places it holds.
package standin;

public class Maps {

    private final ServerStandIn server;

    Maps(ServerStandIn server) {
        this.server = server;
    }
}
