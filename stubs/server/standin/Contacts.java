// Part of the server stand-in: contact sync (contact-sync.jsp, get-contacts-chatee.jsp), each account's address book, the chatee lookup (get-chatee.jsp).
package standin;

public class Contacts {

    private final ServerStandIn server;

    Contacts(ServerStandIn server) {
        this.server = server;
    }
}
