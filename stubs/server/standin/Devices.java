// Part of the server stand-in: mobile devices (register-mobile-device.jsp, sign-up-device) and the push to a chatee's devices.
// A device token that the push server gave out goes by the push server; any other token (a Firebase token) goes to
// fcmOutbox, the stand-in for Firebase Cloud Messaging's servers, which the host part hands to the app.
package standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class Devices {

    /** A Firebase message waiting for the device holding token: its id and data "body" (PushMessage JSON). */
    public static final class FcmMessage {
        public final String token, messageId, body;

        FcmMessage(String token, String messageId, String body) {
            this.token = token;
            this.messageId = messageId;
            this.body = body;
        }
    }

    private static final String[] FIELDS = {"uuid", "model", "localizedModel", "systemName", "systemVersion", "deviceToken",
            "languageCode", "countryCode", "typeNotificationService"};

    private final ServerStandIn server;
    /** chatee id -> push device ids (the ids that PushServer gave on connect) or Firebase tokens. */
    public final Map<String, Set<String>> devicesByChatee = new ConcurrentHashMap<>();
    /** mobile device id -> the device as registered (MobileDevice fields, plus chateeId when a chatee registered it). */
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    public final BlockingQueue<FcmMessage> fcmOutbox = new LinkedBlockingQueue<>();

    Devices(ServerStandIn server) {
        this.server = server;
        server.route("/m2m/stdsvc/etkinlik/register-mobile-device.jsp", c -> register(c, c.chatee));
        server.route("/public/m2m/sign-up-device", c -> c.param("deviceToken") == null || "null".equals(c.param("deviceToken"))
                ? "Fail: NoDeviceToken" : register(c, null));
    }

    /** Upserts the device (keyed by id when the app sends the one it was given) and binds its token to the chatee. */
    private String register(ServerStandIn.Call c, ServerStandIn.Account chatee) {
        String id = c.param("id") != null && devices.containsKey(c.param("id")) ? c.param("id") : UUID.randomUUID().toString();
        JsonObject device = new JsonObject();
        device.addProperty("id", id);
        for (String field : FIELDS)
            if (c.param(field) != null && !c.param(field).equals("null")) device.addProperty(field, c.param(field));
        JsonObject old = devices.put(id, device);
        if (old != null && old.has("chateeId"))
            devicesByChatee.getOrDefault(old.get("chateeId").getAsString(), Set.of()).remove(old.get("deviceToken").getAsString());
        if (chatee != null && device.has("deviceToken")) {
            device.addProperty("chateeId", chatee.id);
            devicesByChatee.computeIfAbsent(chatee.id, k -> ConcurrentHashMap.newKeySet()).add(device.get("deviceToken").getAsString());
        }
        JsonObject result = device.deepCopy();
        result.remove("chateeId");
        return ServerStandIn.reply("MobileDevice", result);
    }

    /** Pushes messageBody (PUSH.md typeData) to every device registered for the chatee. */
    public void push(String chateeId, String senderId, int typeData, String messageBody) {
        push(chateeId, senderId, 0, typeData, messageBody);
    }

    /** As push, with the PushMessage's typeMessage (EnumTypeMessage: 5 = Call). */
    public void push(String chateeId, String senderId, int typeMessage, int typeData, String messageBody) {
        for (String device : devicesByChatee.getOrDefault(chateeId, Set.of())) {
            PushServer push = server.getPushServer();
            if (push.knows(device)) {
                push.push(device, senderId, typeMessage, typeData, messageBody);
            } else {
                JsonObject m = push.newMessage(device, senderId, typeData, messageBody);
                m.addProperty("typeMessage", typeMessage);
                fcmOutbox.add(new FcmMessage(device, m.get("id").getAsString(), m.toString()));
            }
        }
    }
}
