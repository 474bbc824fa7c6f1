// Part of the server stand-in: chat sessions (one-on-one, private groups, feeds), messages and their receipts; relays them to the members by push.
package standin;

public class Chats {

    private final ServerStandIn server;

    Chats(ServerStandIn server) {
        this.server = server;
    }
}
