package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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

import java.util.Collections;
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

import standin.Maps;
import tr.com.elrelix.ServerRule;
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

    @Rule
    public ServerRule rule = new ServerRule();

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
