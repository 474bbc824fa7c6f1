// Part of the server stand-in: contact sync (contact-sync.jsp, get-contacts-chatee.jsp) and each account's address
// book, matched against the accounts that signed up.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Contacts {

    private final ServerStandIn server;
    /** account id -> (phone number -> name as the account's phone book has it). */
    public final Map<String, Map<String, String>> addressBooks = new ConcurrentHashMap<>();

    Contacts(ServerStandIn server) {
        this.server = server;
        server.route("/m2m/stdsvc/etkinlik/contact-sync.jsp", this::contactSync);
        server.route("/m2m/stdsvc/etkinlik/get-contacts-chatee.jsp", this::getContactsChatee);
    }

    /**
     * JSON body [{"p":phone,"n":name,"s":surname,"t":deleted}]: records the caller's address book and answers one
     * RelationChateeContacts per number (not deleted) that belongs to an account, with their one-on-one session if any.
     */
    private String contactSync(ServerStandIn.Call c) {
        JsonElement body;
        try {
            body = JsonParser.parseString(c.body);
        } catch (RuntimeException e) {
            return "Fail: BadRequest";
        }
        if (!body.isJsonArray()) return "Fail: BadRequest";
        Map<String, String> book = addressBooks.computeIfAbsent(c.chatee.id, k -> new ConcurrentHashMap<>());
        JsonArray result = new JsonArray();
        for (JsonElement e : body.getAsJsonArray()) {
            JsonObject contact = e.getAsJsonObject();
            String phone = string(contact, "p");
            if (phone == null) continue;
            if (contact.has("t") && contact.get("t").getAsBoolean()) {
                book.remove(phone);
                continue;
            }
            book.put(phone, ((string(contact, "n") == null ? "" : string(contact, "n")) + " " + (string(contact, "s") == null ? "" : string(contact, "s"))).trim());
            ServerStandIn.Account other = server.accountsByPhone.get(phone);
            if (other == null) continue;
            JsonObject relation = new JsonObject();
            relation.add("chatee", c.chatee.toJson());
            relation.add("otherChatee", other.toJson());
            for (Chats.Session session : server.chats.sessionsOf(c.chatee.id))
                if (session.lookupChatGroup == null && session.members.containsKey(other.id) && other != c.chatee)
                    relation.add("chatSession", server.chats.sessionJson(session, c.chatee));
            result.add(relation);
        }
        return ServerStandIn.reply("List<RelationChateeContacts>", result);
    }

    /** Form body kullaniciAdi=phone (repeated): the chatees among those numbers. */
    private String getContactsChatee(ServerStandIn.Call c) {
        JsonArray result = new JsonArray();
        for (String phone : c.params("kullaniciAdi")) {
            ServerStandIn.Account a = server.accountsByPhone.get(phone);
            if (a != null) result.add(a.toJson());
        }
        return ServerStandIn.reply("List<Chatee>", result);
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }
}
