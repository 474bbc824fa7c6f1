package tr.com.elrelix;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;

import standin.ContactsProviderStandIn;

/**
 * The host's Contacts provider and phone book: registers ContactsProviderStandIn under com.android.contacts and
 * fills it from the file named by the system property "phonebook" ("name,number" lines), if any.
 */
public final class PhoneBook {

    private PhoneBook() {
    }

    public static ContactsProviderStandIn install() throws Exception {
        ContactsProviderStandIn provider = Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
        String file = System.getProperty("phonebook");
        if (file != null && !file.isEmpty()) {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                int comma = line.lastIndexOf(',');
                if (comma > 0) provider.addContact(line.substring(0, comma), line.substring(comma + 1));
            }
        }
        return provider;
    }
}
