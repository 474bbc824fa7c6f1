// Part of the server stand-in: groups and feeds (create-private-group.jsp, get-lookup-chat-group.jsp, get-group-detail.jsp, follow-feed.jsp, leave-feed.jsp, get-relation-chatee-chat-group.jsp, get-published-messages.jsp, get-list-followed-lookup-chat-group.jsp), on the sessions that Chats holds.
package standin;

public class Groups {

    private final ServerStandIn server;

    Groups(ServerStandIn server) {
        this.server = server;
    }
}
