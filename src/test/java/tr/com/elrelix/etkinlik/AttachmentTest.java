package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import javax.imageio.ImageIO;

import standin.ContactsProviderStandIn;
import standin.Maps;
import tr.com.elrelix.PhoneBook;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.disk.UploaderActivity;
import tr.com.zalviro.R;

/** Attachments and media (J22-J30, J51, J52, J70, J73) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AttachmentTest.CityGeocoder.class)
public class AttachmentTest {

    /** The host's geocoder: every point is in the addresses it is given. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        static List<Address> addresses = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return addresses;
        }
    }

    private static final String PHONE = "12015550123", NATIONAL = "2015550123";

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j22TheUploaderRoutesEachPickedFileByItsMimeType() throws Exception {
        ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        UploaderActivity uploader = uploader(UploaderActivity.REQUEST_CODE_CHOOSE_FILE);
        Intent picker = shadowOf(uploader).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri pdf = Documents.add("rapor.pdf", "application/pdf", bytes(3000));
        Uri gif = Documents.add("kedi.gif", "image/gif", gif());
        Intent picked = new Intent();
        picked.setClipData(new ClipData("files", new String[] {"*/*"}, new ClipData.Item(pdf)));
        picked.getClipData().addItem(new ClipData.Item(gif));
        shadowOf(uploader).receiveResult(picker, Activity.RESULT_OK, picked);
        until(() -> app().getListFiles().size() == 2);
        UploaderActivity.Asset file = app().getListFiles().get(0), image = app().getListFiles().get(1);
        assertEquals("application/pdf", file.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        assertEquals("rapor.pdf", file.get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));
        assertTrue(((String) file.get(UploaderActivity.Asset.KEY_URI)).contains("/files/"));
        assertEquals(3000, new File(Uri.parse((String) file.get(UploaderActivity.Asset.KEY_URI)).getPath()).length());
        assertEquals("image/gif", image.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        assertTrue(((String) image.get(UploaderActivity.Asset.KEY_URI)).contains("/gifs/"));
        assertEquals(2, ((ListView) uploader.findViewById(R.id.listViewUploader)).getAdapter().getCount());

        uploader.onClickUploaderComplete(null);
        assertEquals(Activity.RESULT_OK, shadowOf(uploader).getResultCode());
    }

    @Test
    public void j26TheContactsButtonPicksAContactAndQueuesItsVCard() throws Exception {
        ContactsProviderStandIn phoneBook = PhoneBook.install();
        ProfileTest.loggedIn(rule, PHONE, NATIONAL);
        long grace = phoneBook.addContact("Grace Hopper", "+12025550199");
        UploaderActivity uploader = uploader(-1);
        uploader.onClickSatelliteContacts(null);
        Intent pick = shadowOf(uploader).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        shadowOf(uploader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, grace)));
        UploaderActivity.Asset card = app().getListFiles().get(0);
        assertEquals("text/x-vcard", card.get(UploaderActivity.Asset.KEY_FILE_MIME_TYPE));
        assertEquals("Grace Hopper.vcf", card.get(UploaderActivity.Asset.KEY_ORIGINAL_FILE_NAME));
        String vcard = new String(Files.readAllBytes(Paths.get(Uri.parse((String) card.get(UploaderActivity.Asset.KEY_URI)).getPath())), StandardCharsets.UTF_8);
        assertTrue(vcard, vcard.contains("FN:Grace Hopper\r\n") && vcard.contains("TEL;TYPE=CELL:+12025550199\r\n"));
    }

    @Test
    public void j25PlaceListAndTextSearchGiveThePlacesCoordinates() throws Exception {
        Maps.Place pier = rule.server.maps.add("İskele Çay Bahçesi", "Rıhtım Caddesi 3, Karaköy", "İstanbul", "cafe", 41.0221, 28.9770);
        MapsActivity maps = mapsAt(41.0222, 28.9771);
        ListView list = maps.findViewById(R.id.listViewPoiNearby);
        until(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(null, 0, 0);
        assertEquals("41.0221", shadowOf(maps).getResultIntent().getStringExtra("lat"));
        assertEquals("28.977", shadowOf(maps).getResultIntent().getStringExtra("lng"));
        assertEquals(pier.name + "\n" + pier.address, shadowOf(maps).getResultIntent().getStringExtra("address"));

        // text search: the typed words and the device's city
        MapsActivity search = mapsAt(41.0222, 28.9771);
        ListView found = search.findViewById(R.id.listViewPoiNearby);
        until(() -> found.getAdapter().getCount() > 0);
        ((ToggleButton) search.findViewById(R.id.buttonSearchLocation)).setChecked(true);
        EditText text = search.findViewById(R.id.textSearchLocation);
        text.setText("pera müzesi");
        text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        until(() -> found.getAdapter().getCount() == 1);
        found.performItemClick(null, 0, 0);
        assertEquals("41.0317", shadowOf(search).getResultIntent().getStringExtra("lat"));
        assertEquals("28.9752", shadowOf(search).getResultIntent().getStringExtra("lng"));
        assertTrue(shadowOf(search).getResultIntent().getStringExtra("address").endsWith("Beyoğlu, İstanbul"));
    }

    /** The Uploader as the conversation opens it (its request code in the intent). */
    static UploaderActivity uploader(int requestCode) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), UploaderActivity.class).putExtra("requestCode", requestCode);
        return Robolectric.buildActivity(UploaderActivity.class, in).setup().get();
    }

    static AlchemyApplication app() {
        return (AlchemyApplication) RuntimeEnvironment.getApplication();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    /** A small GIF image, as a camera roll would hold it. */
    static byte[] gif() throws Exception {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

    /** The host's documents provider: the files the user has (made at run time), as the document picker hands them back. */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        static final Map<String, Object[]> FILES = new HashMap<>();

        static Uri add(String name, String mime, byte[] content) {
            if (FILES.isEmpty()) Robolectric.setupContentProvider(Documents.class, AUTHORITY);
            FILES.put(name, new Object[] {mime, content});
            Uri uri = Uri.parse("content://" + AUTHORITY + "/document/primary%3ADownload%2F" + Uri.encode(name));
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
            return uri;
        }

        static Object[] file(Uri uri) {
            return FILES.get(uri.getLastPathSegment().substring("primary:Download/".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {"_display_name", "_size", "mime_type"});
            c.addRow(new Object[] {uri.getLastPathSegment().substring("primary:Download/".length()), ((byte[]) file(uri)[1]).length, file(uri)[0]});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return (String) file(uri)[0];
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** MapsActivity with the location permission and the GPS at lat,lng, in İstanbul (the host's geocoder). */
    static MapsActivity mapsAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Address address = new Address(new Locale("tr", "TR"));
        address.setAdminArea("İstanbul");
        address.setAddressLine(0, "Beyoğlu");
        CityGeocoder.addresses = Collections.singletonList(address);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12.6f);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(manager).simulateLocation(location);
        return maps;
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
