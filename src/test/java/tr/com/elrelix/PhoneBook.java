package tr.com.elrelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ContactsProviderStandIn;

/**
 * The host's Contacts provider and phone book: registers ContactsProviderStandIn under com.android.contacts and
 * fills it from the file named by the system property "phonebook" ("name,number" lines), if any; with a phone book
 * the user allows the contacts permission.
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
            // the user allows the app to read the contacts when it asks
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        }
        return provider;
    }
}
