// Part of the server stand-in: mobile devices (register-mobile-device.jsp, sign-up-device) and the push to a chatee's devices.
package standin;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Devices {

    private final ServerStandIn server;
    /** chatee id -> push device ids (the ids that PushServer gave on connect). */
    public final Map<String, Set<String>> devicesByChatee = new ConcurrentHashMap<>();

    Devices(ServerStandIn server) {
        this.server = server;
    }

    /** Pushes messageBody (PUSH.md typeData) to every device registered for the chatee. */
    public void push(String chateeId, String senderId, int typeData, String messageBody) {
        for (String device : devicesByChatee.getOrDefault(chateeId, Set.of()))
            server.getPushServer().push(device, senderId, typeData, messageBody);
    }
}
