// Part of the server stand-in: a chatee's profile (get-chatee.jsp), profile updates (chatee-update.jsp,
// chatee-change-profile-image.jsp) and the help page. Profile images are the files the app uploads by FTP
// to the file host: <chateeId>.jpeg and <chateeId>.thumb.jpeg.
package standin;

public class Profiles {

    private final ServerStandIn server;

    Profiles(ServerStandIn server) {
        this.server = server;
        server.route("/m2m/stdsvc/etkinlik/get-chatee.jsp", this::getChatee);
    }

    /** Any chatee by id, as the caller sees it: name, phone, status, active, photo. */
    private String getChatee(ServerStandIn.Call c) {
        ServerStandIn.Account a = c.param("chateeId") == null ? null : server.accountsById.get(c.param("chateeId"));
        if (a == null) return "Fail: NoSuchChatee";
        return ServerStandIn.reply("Chatee", a.toJson());
    }
}
