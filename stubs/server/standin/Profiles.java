// Part of the server stand-in: a chatee's profile (get-chatee.jsp), profile updates (chatee-update.jsp,
// chatee-change-profile-image.jsp) and the help page (/help, the app's default help link). Profile images are
// the files the app uploads by FTP to the file host: <chateeId>.jpeg and <chateeId>.thumb.jpeg.
package standin;

import java.nio.file.Files;
import java.nio.file.Path;

public class Profiles {

    private final ServerStandIn server;

    Profiles(ServerStandIn server) {
        this.server = server;
        server.route("/m2m/stdsvc/etkinlik/get-chatee.jsp", this::getChatee);
        server.route("/m2m/stdsvc/etkinlik/chatee-update.jsp", this::update);
        server.route("/m2m/stdsvc/etkinlik/chatee-change-profile-image.jsp", this::changeImage);
        server.route("/help", c -> HELP);
    }

    /** Any chatee by id, as the caller sees it: name, phone, status, active, photo. */
    private String getChatee(ServerStandIn.Call c) {
        ServerStandIn.Account a = c.param("chateeId") == null ? null : server.accountsById.get(c.param("chateeId"));
        if (a == null) return "Fail: NoSuchChatee";
        return ServerStandIn.reply("Chatee", a.toJson());
    }

    /** The caller's own nickname or status, kept as sent (Java-escaped text). */
    private String update(ServerStandIn.Call c) {
        ServerStandIn.Account a = c.chatee;
        String nickname = c.param("nickname"), status = c.param("status");
        if (nickname == null && status == null) return "Fail: NothingToUpdate";
        if (nickname != null) a.nickName = nickname;
        if (status != null) a.definition = status;
        return ServerStandIn.reply("Chatee", a.toJson());
    }

    /**
     * The caller's photo, after the FTP upload of <id>.jpeg (and its thumbnail); with removeImage=true both files
     * go and the file host answers 404.
     */
    private String changeImage(ServerStandIn.Call c) throws Exception {
        ServerStandIn.Account a = c.chatee;
        Path image = server.getFilesDir().resolve(a.id + ".jpeg"), thumb = server.getFilesDir().resolve(a.id + ".thumb.jpeg");
        if ("true".equals(c.param("removeImage"))) {
            a.photo = null;
            Files.deleteIfExists(image);
            Files.deleteIfExists(thumb);
            return ServerStandIn.reply("Chatee", a.toJson());
        }
        if (!Files.isRegularFile(image)) return "Fail: NoImageUploaded";
        // the upload's time is its Last-Modified: newer than any copy an app holds
        a.photo = image.getFileName().toString();
        return ServerStandIn.reply("Chatee", a.toJson());
    }

    private static final String HELP = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Help</title></head><body>\n"
            + "<h1>Help</h1>\n"
            + "<h2>Your profile</h2><p>Settings, View profile: tap your name or your status to change it, tap the photo to pick"
            + " one from the gallery, take one with the camera or remove it. Your contacts see the change when they next open"
            + " your profile.</p>\n"
            + "<h2>Chats</h2><p>Pick a contact to start a chat; share text or files from another app into one or several chats.</p>\n"
            + "</body></html>\n";
}
