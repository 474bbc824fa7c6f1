// Part of the server stand-in: the video-conference server: get-conference.jsp and the UDP relay between a conference's members.
package standin;

public class Conferences {

    private final ServerStandIn server;

    Conferences(ServerStandIn server) {
        this.server = server;
    }
}
