// Part of the server stand-in: profile updates (chatee-update.jsp, chatee-change-profile-image.jsp) and the help page.
package standin;

public class Profiles {

    private final ServerStandIn server;

    Profiles(ServerStandIn server) {
        this.server = server;
    }
}
