/*
 * Lets the user pick a location on a Google map and return it to the calling activity as "lat",
 * "lng" and sometimes "address" string extras. Updates from the fused location client drive the
 * screen. The first fix centers the camera, reverse-geocodes the region for later text searches
 * and runs a nearby places search. Later fixes rerun that search when the rounded position moves.
 * The JsonParse task fetches places over HTTP, parses them with Gson, and rebuilds the list, the
 * place markers and their click listeners. A toggled manual mode instead keeps a pin at the camera
 * center and reverse-geocodes it when the camera stops; the map, markers, the shared MarkerOptions
 * builder and the coordinate fields are state shared by all these callbacks.
 */
package tr.com.elrelix.etkinlik;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraIdleListener;
import com.google.android.gms.maps.GoogleMap.OnCameraMoveListener;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.location.CustomPoiAdapter;
import tr.com.elrelix.etkinlik.location.GoogleApiJson;
import tr.com.elrelix.etkinlik.location.GoogleApiJsonResults;
import tr.com.zalviro.R;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback, ConnectionCallbacks,
		OnConnectionFailedListener, LocationListener {

	private static final String TAG = MapsActivity.class.getSimpleName();
	/**
	 * Latest device position; it stays 0,0 until onConnected or onLocationChanged sets it, and it
	 * is what the send button and nearby searches use.
	 */
	private Double myLatitude = new Double(0);
	private Double myLongitude = new Double(0);
	/**
	 * Camera target after a text search: the coordinates of the last result without a vicinity,
	 * set in JsonParse.onPostExecute.
	 */
	private Double searchLatitude = new Double(0);
	private Double searchLongitude = new Double(0);
	/**
	 * Position of the manual pin as of the last camera idle, returned by the info window click
	 * together with markerManualAddress.
	 */
	private Double markerManualLatitude = new Double(0);
	private Double markerManualLongitude = new Double(0);
	/**
	 * Position of the last tapped place marker, returned with markerAddress when that marker's
	 * info window is clicked.
	 */
	private Double markerLatitude = new Double(0);
	private Double markerLongitude = new Double(0);
	/**
	 * Either empty or "+" followed by the URI-encoded administrative area of the first fix; the
	 * search box appends it to every query.
	 */
	private String cityName = new String();
	private String markerManualAddress = new String();
	private String markerAddress = new String();
	private GoogleMap googleMap;
	private Marker markerNearbies;
	/**
	 * Place markers from the latest JsonParse result, removed before each new result is drawn.
	 */
	private ArrayList<Marker> placeMarkers = new ArrayList<Marker>();
	private Marker markerManual;
	private Marker markerSelected;
	private GoogleApiClient mGoogleApiClient;
	private Location mLastLocation;
	private LocationRequest mLocationRequest;
	private RelativeLayout layoutPermission;
	private RelativeLayout layoutSearch;
	private LinearLayout layoutBottom;
	private LinearLayout buttonSendLocation;
	private Button buttonSettings;
	private TextView textPermission;
	private TextView textTitle;
	private TextView textSendLocation;
	private TextView textTolerance;
	private EditText textSearchLocation;
	private ImageView imagePin;
	private ToggleButton buttonSearchLocation;
	private ToggleButton buttonManualMap;
	private ListView listViewNearbyList;
	private CustomPoiAdapter adapterPoiNearby;
	private Context context = MapsActivity.this;
	/**
	 * One builder reused for every place marker and for the manual pin, so each addMarker path
	 * sets position, draggable and icon itself before adding.
	 */
	private MarkerOptions markerOptions = new MarkerOptions();
	/**
	 * Only element 0 is read: it is the position the last nearby search ran for, compared after
	 * rounding to detect movement.
	 */
	private ArrayList<Double> moveLat = new ArrayList<Double>();
	private ArrayList<Double> moveLng = new ArrayList<Double>();
	/**
	 * True until the first location update that arrives with a network and a permission; that
	 * update does the one-time setup.
	 */
	private boolean isFirstConnection = true;

	private String lat;
	private String lng;

	/**
	 * Cached so that repeated isShowing, show and dismiss calls act on one dialog.
	 */
	private AlertDialog networkAlertDialog;
	private AlchemyApplication alchemy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts the async map load and builds, but does not connect, the API client; onStart
		// connects it, and onMapReady may arrive before or after the location callbacks.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maps);
		alchemy = (AlchemyApplication) getApplication();
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
		buildGoogleApiClient();

		// Starts with an empty list; JsonParse later replaces the adapter rather than filling this
		// one.
		adapterPoiNearby = new CustomPoiAdapter(context, R.layout.row_map_places_nearby, new ArrayList<GoogleApiJsonResults>());
		listViewNearbyList = (ListView) findViewById(R.id.listViewPoiNearby);
		listViewNearbyList.setAdapter(adapterPoiNearby);
		listViewNearbyList.setTextFilterEnabled(true);

		textSendLocation = (TextView) findViewById(R.id.textSendLocation);
		textTolerance = (TextView) findViewById(R.id.textTolerance);
		buttonSendLocation = (LinearLayout) findViewById(R.id.buttonSendLocation);
		buttonSettings = (Button) findViewById(R.id.buttonSettings);
		// Stays disabled until the first location update enables it, so the 0,0 defaults are not
		// sent back through it.
		buttonSendLocation.setEnabled(false);
		
		listViewNearbyList = (ListView) findViewById(R.id.listViewPoiNearby);
		textPermission = (TextView) findViewById(R.id.textPermission);
		layoutPermission = (RelativeLayout) findViewById(R.id.relativeLayoutPermission);
		imagePin = (ImageView) findViewById(R.id.imagePin);
		imagePin.setImageResource(R.drawable.pin);
		buttonSearchLocation = (ToggleButton) findViewById(R.id.buttonSearchLocation);
		textSearchLocation = (EditText) findViewById(R.id.textSearchLocation);
		textTitle = (TextView) findViewById(R.id.textViewLocationTitle);
		layoutSearch = (RelativeLayout) findViewById(R.id.layoutSearch);
		layoutBottom = (LinearLayout) findViewById(R.id.linear);
		buttonManualMap = (ToggleButton) findViewById(R.id.buttonManualMap);

		buttonSearchLocation.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Opening the search box forces the keyboard up and leaves manual mode, so only
				// one mode is active at a time.
				if (isChecked) {
					textTitle.setVisibility(View.GONE);
					layoutSearch.setVisibility(View.VISIBLE);
					textSearchLocation.requestFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					textSearchLocation.setSelected(true);
					if (buttonManualMap.isChecked())
						buttonManualMap.setChecked(false);
				} else {
					// Closing search reruns the nearby search for the device position. clear runs
					// before that async result is delivered on this thread, so it removes the old
					// markers while the new ones survive; it also removes the manual pin from the
					// map.
					layoutSearch.setVisibility(View.GONE);
					textTitle.setVisibility(View.VISIBLE);
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					new JsonParse().execute(myLatitude.toString(), myLongitude.toString());
					textSearchLocation.setText("");
					googleMap.clear();
				}
			}
		});

		textSearchLocation.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					String query = textSearchLocation.getText().toString();
					// Spaces become "+" so the query fits in the URL. Text whose first space is at
					// index 0 keeps its spaces, which the encoding below turns into %20.
					if (query.indexOf(" ") >= 1) {
						query = query.replace(" ", "+");
					}
					// Encodes everything except "+", so "cafe bar" becomes "cafe+bar"; with a
					// cityName of "+Ankara" the request query is cafe+bar+Ankara.
					query = Uri.encode(query, "+");
					googleMap.clear();
					// The second argument always starts with "+", so JsonParse always takes its
					// text-search branch here; before the region is known only "+" is appended.
					new JsonParse().execute(query, cityName.startsWith("+") ? cityName : "+");
					View view = getCurrentFocus();
					if (view != null) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					return true;
				}
				return false;
			}
		});

		buttonSendLocation.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the latest device fix, not a chosen place or the manual pin.
				String getLat = myLatitude.toString();
				String getLng = myLongitude.toString();
				setResult(RESULT_OK, new Intent().putExtra("lat", getLat).putExtra("lng", getLng));
				finish();
			}
		});

		// 0 is PackageManager.PERMISSION_GRANTED; request code 1 is the one
		// onRequestPermissionsResult handles.
		if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.ACCESS_FINE_LOCATION" }, 1);
		}
	}
	
	/**
	 * Cancels with no extras, so the caller receives no location.
	 */
	public void onBackButtonClick(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Opens this app's system details page so a denied permission can be granted there; on return
	 * onStart checks the permission again and connects.
	 */
	public void onSettingsButtonClick(View view) {
		Intent ittApplicationSettings = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:tr.com.zalviro"));
		startActivityForResult(ittApplicationSettings, RelationConversationActivity.REQUEST_CODE_LOCATION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume: no network shows the cached dialog; otherwise a disabled GPS
		// provider gets a newly built dialog each time.
		if (!isNetworkAvailable()) {
			getAlertMessageNoNetwork().show();
		} else {
			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!manager.isProviderEnabled("gps")) {
				buildAlertMessageNoGps();
			}
		}
	}
	
	/**
	 * The positive button opens the system location source settings; cancelling just dismisses the
	 * dialog.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.map_gps_alert_text)).setCancelable(true)
				.setPositiveButton(getString(R.string.map_gps_confirm_button_text), new DialogInterface.OnClickListener() {
					
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
					}
					
				});
		
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private AlertDialog getAlertMessageNoNetwork() {
		// A new dialog is built only when none exists or the old one is hidden, so a visible one
		// is returned as is and its isShowing stays meaningful.
		if ((this.networkAlertDialog == null) || !this.networkAlertDialog.isShowing()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.map_no_connection_please_wait)).setCancelable(true).setPositiveButton(R.string.general_action_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(final DialogInterface dialog, final int id) {
					startActivity(new Intent(Settings.ACTION_SETTINGS));
				}
			});
			this.networkAlertDialog = builder.create();
		}
		
		return this.networkAlertDialog;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 1 covers the requests from onCreate, onConnected and onStart. An empty
		// grantResults, as when the request is interrupted, changes nothing.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Granted: hide the permission UI and call onStart directly, which connects the
				// client so location updates begin.
				imagePin.setVisibility(View.INVISIBLE);
				textPermission.setVisibility(View.INVISIBLE);
				buttonSettings.setVisibility(View.INVISIBLE);
				buttonSettings.setEnabled(false);
				onStart();
			} else if (grantResults.length > 0) {
				// Denied: show the permission UI with an enabled settings button and disconnect
				// the client.
				layoutPermission.setVisibility(View.VISIBLE);
				imagePin.setVisibility(View.VISIBLE);
				textPermission.setVisibility(View.VISIBLE);
				buttonSettings.setVisibility(View.VISIBLE);
				buttonSettings.setEnabled(true);
				mGoogleApiClient.disconnect();
			}
			break;
		}
	}

	private boolean isNetworkAvailable() {
		return alchemy.getExistsNetworkConn();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		// Without either location permission the my-location layer stays off; the first location
		// update turns it on later.
		if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		this.googleMap.setMyLocationEnabled(true);
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		} else {
			// Updates use low-power priority with a 10 000 ms interval and are delivered to
			// onLocationChanged.
			mLocationRequest = LocationRequest.create();
			mLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
			mLocationRequest.setInterval(10000);
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
			// A last known fix, when present, centers the camera at zoom 15 before any update
			// arrives; googleMap may still be null here because the map loads independently.
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (mLastLocation != null) {
				myLatitude = mLastLocation.getLatitude();
				myLongitude = mLastLocation.getLongitude();
				if (googleMap != null) {
					LatLng latLonMe = new LatLng(myLatitude, myLongitude);
					googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLonMe));
					CameraPosition cameraPosition = new CameraPosition.Builder().target(latLonMe).zoom(15).build();
					googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				}
			} else {
				// No known fix: show the permission layout and hide the list and mode buttons
				// until the first update in onLocationChanged makes them visible again.
				layoutPermission.setVisibility(View.VISIBLE);
				buttonManualMap.setVisibility(View.GONE);
				listViewNearbyList.setVisibility(View.GONE);
				buttonSearchLocation.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		// Without a network the update is ignored apart from the dialog in the else branch.
		if (isNetworkAvailable()) {
			if(getAlertMessageNoNetwork().isShowing()) {
				getAlertMessageNoNetwork().dismiss();
			}
			myLatitude = location.getLatitude();
			myLongitude = location.getLongitude();
			// Accuracy in meters rounded to an int, so 12.6 becomes 13, fills the precision text.
			int myAccuracy = Math.round(location.getAccuracy());
			String myAccuracyString = Integer.toString(myAccuracy);
			textSendLocation.setText(getString(R.string.map_send_current_location_text));
			textTolerance.setText(getString(R.string.map_current_location_precision_mask_text, myAccuracy));

			// Movement test: positions are rounded to three decimals with ##.### and compared with
			// element 0. For example 41.01234 and 41.01249 both give 41.012, so no search runs,
			// while 41.0126 gives 41.013 and starts one. On the very first update element 0 is
			// this fix, so the strings match.
			moveLat.add(myLatitude);
			moveLng.add(myLongitude);
			String moveLatString = new DecimalFormat("##.###").format(moveLat.get(0));
			String moveLngString = new DecimalFormat("##.###").format(moveLng.get(0));
			String moveMyLat = new DecimalFormat("##.###").format(myLatitude);
			String moveMyLng = new DecimalFormat("##.###").format(myLongitude);

			// One-time setup. A missing permission returns before isFirstConnection is cleared, so
			// the next update tries the setup again.
			if (isFirstConnection) {
				if((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
					return;
				}
				googleMap.setMyLocationEnabled(true);
				LatLng latLonMe = new LatLng(myLatitude, myLongitude);
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLonMe));
				CameraPosition cameraPosition = new CameraPosition.Builder().target(latLonMe).zoom(15).bearing(45).tilt(45).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				lat = myLatitude.toString();
				lng = myLongitude.toString();
				// First nearby search around the fix, using the 500 m radius set in JsonParse.
				new JsonParse().execute(lat, lng);
				buttonSendLocation.setEnabled(true);
				final Geocoder geocoder;
				List<Address> addresses = null;
				geocoder = new Geocoder(this, Locale.getDefault());
				listViewNearbyList.setVisibility(View.VISIBLE);
				buttonSearchLocation.setVisibility(View.VISIBLE);
				buttonManualMap.setVisibility(View.VISIBLE);
				layoutPermission.setVisibility(View.GONE);

				// Reverse geocoding runs off the main thread; a failure or empty result leaves
				// cityName unchanged, so text searches then append only "+".
				final double geoLatitude = myLatitude;
				final double geoLongitude = myLongitude;
				new AsyncTask<Void, Void, List<Address>>() {
					@Override
					protected List<Address> doInBackground(Void... params) {
						try {
							return geocoder.getFromLocation(geoLatitude, geoLongitude, 1);
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(List<Address> addresses) {
						if (addresses != null && addresses.size() > 0) {
							// The leading "+" marks the value as a region for JsonParse's
							// text-search branch and joins it to the query.
							String address = "+" + Uri.encode(addresses.get(0).getAdminArea());
							cityName = address;
						}
					}
				}.execute();
			}

			isFirstConnection = false;
			// The search reruns only when the rounded position differs from element 0, and
			// resetting element 0 makes the new position the reference for the next comparison.
			if (isNetworkAvailable()) {
				if (moveLatString.equals(moveMyLat) == false || moveLngString.equals(moveMyLng) == false) {
					lat = myLatitude.toString();
					lng = myLongitude.toString();
					moveLat.set(0, myLatitude);
					moveLng.set(0, myLongitude);
					new JsonParse().execute(lat, lng);
				}
			}

			// These listeners are reinstalled on every update, each call replacing the previous
			// one; none exist before the first update that arrives with a network.
			buttonManualMap.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Manual mode leaves search mode, hides the bottom bar and adds a draggable
					// pin at the device position, then zooms to 14 there; the camera listeners
					// below keep the pin at the camera target.
					if (isChecked) {
						if(buttonSearchLocation.isChecked())
							buttonSearchLocation.setChecked(false);
						layoutBottom.setVisibility(View.GONE);
						LatLng centerMarkerPosition = new LatLng(myLatitude,myLongitude);
						markerOptions.position(centerMarkerPosition);
						markerOptions.draggable(true);
						markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.manual_pin_without_shadow));
						markerOptions.visible(true);
						markerManual = googleMap.addMarker(markerOptions);
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(centerMarkerPosition));
						CameraPosition cameraMarker = new CameraPosition.Builder().target(centerMarkerPosition).zoom(14).bearing(45).tilt(45).build();
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraMarker));
					} else {
						// Leaving manual mode hides the pin rather than removing it; markerManual
						// points to a new marker the next time the mode is turned on.
						layoutBottom.setVisibility(View.VISIBLE);
						markerManual.setVisible(false);
						LatLng latLonMe = new LatLng(myLatitude, myLongitude);
						googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLonMe));
						CameraPosition cameraPosition = new CameraPosition.Builder().target(latLonMe).zoom(15).bearing(45).tilt(45).build();
						googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					}
				}
			});

			googleMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					// The title prefix tells the manual pin apart from place markers; the manual
					// branch returns the pin's geocoded address, which may be null, and the other
					// branch returns the last tapped place.
					if (marker.getTitle().startsWith(getString(R.string.map_manual_marker_title))) {
						String getLat = markerManualLatitude.toString();
						String getLng = markerManualLongitude.toString();
						String nearbyPoiName = markerManualAddress;
						setResult(RESULT_OK, new Intent().putExtra("lat", getLat).putExtra("lng", getLng).putExtra("address", nearbyPoiName));
						finish();
					} else {
						String getLat = markerLatitude.toString();
						String getLng = markerLongitude.toString();
						String nearbyPoiName = markerAddress;
						setResult(RESULT_OK, new Intent().putExtra("lat", getLat).putExtra("lng", getLng).putExtra("address", nearbyPoiName));
						finish();
					}
				}
			});
			
			// While the camera moves, a visible pin follows the camera target and shows its shadow
			// icon, so it appears lifted.
			googleMap.setOnCameraMoveListener(new OnCameraMoveListener() {
				@Override
				public void onCameraMove() {
					if (markerManual != null) {
						if (markerManual.isVisible() && isNetworkAvailable()) {
							markerManual.setPosition(googleMap.getCameraPosition().target);
							markerManual.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.manual_pin_with_shadow));
						}
					}
				}
			});
			
			googleMap.setOnCameraIdleListener(new OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
					if (markerManual != null) {
						if (markerManual.isVisible() && isNetworkAvailable()) {
							markerManualLatitude = markerManual.getPosition().latitude;
							markerManualLongitude = markerManual.getPosition().longitude;
							markerManual.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.manual_pin_without_shadow));
							final Geocoder geocoder;
							List<Address> addresses = null;
							geocoder = new Geocoder(MapsActivity.this, Locale.getDefault());
							final double manualLatitude = markerManualLatitude;
							final double manualLongitude = markerManualLongitude;
							new AsyncTask<Void, Void, List<Address>>() {
								@Override
								protected List<Address> doInBackground(Void... params) {
									try {
										return geocoder.getFromLocation(manualLatitude, manualLongitude, 1);
									} catch (IOException e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(List<Address> addresses) {
									if (addresses != null && addresses.size() != 0) {
										String nearbyPoiAddress = addresses.get(0).getAddressLine(0) + " " + ((addresses.get(0).getAddressLine(1) != null) ? addresses.get(0).getAddressLine(1) : "");
										markerManualAddress = nearbyPoiAddress;
										markerManual.setSnippet(markerManualAddress);
										markerManual.setTitle(getString(R.string.map_manual_marker_title));
										markerManual.showInfoWindow();
									}else {
										markerManualAddress = null;
										markerManual.setSnippet(markerManualAddress);
										markerManual.setTitle(getString(R.string.map_manual_marker_title));
										markerManual.showInfoWindow();
									}
								}
							}.execute();
						}
					}
				}
			});

		} else {
			// No network: the dialog is shown only before the first successful update and only if
			// it is not already visible.
			if(!getAlertMessageNoNetwork().isShowing() && isFirstConnection) {
				getAlertMessageNoNetwork().show();
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		buildGoogleApiClient();
	}

	synchronized void buildGoogleApiClient() {
		// Registers this activity for connection and failure callbacks, with the location services
		// API as the only API.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start and when onRequestPermissionsResult calls it after a grant; connect
		// is attempted even while a request is pending, and onConnected checks the permission
		// again.
		if((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
		}
		mGoogleApiClient.connect();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * Reads the whole stream line by line, adding "\n" after each line, so "a\nb" comes back as
	 * "a\nb\n". The stream is closed in every case; a read error returns the text read so far, and
	 * a null stream returns null.
	 */
	public String convertStreamToString(InputStream is) {
		if (is != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return sb.toString();
		} else {
			return null;
		}
	}

	public void onBack(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Takes either (query, "+city") for a text search or (lat, lng) for a nearby search, and on
	 * the main thread replaces the list, the place markers and the list and marker click listeners
	 * with the result.
	 */
	class JsonParse extends AsyncTask<String, Void, List<GoogleApiJsonResults>> {

		GoogleApiJson gsonApiJson;
		String jsonData = null;
		List<GoogleApiJsonResults> listPoiNearby = new ArrayList<GoogleApiJsonResults>();

		@Override
		protected List<GoogleApiJsonResults> doInBackground(String... params) {
			// Any caught error returns null, which onPostExecute treats like an empty result.
			try {
				URL url;
				// A second parameter starting with "+" is a city name, so run a text search; otherwise search around lat,lng
				if (params[1].startsWith("+")) {
					// params[0] is already encoded and params[1] begins with "+", so the two join
					// as one plus-separated query.
					url = new URL(alchemy.getMapsHost() + "/maps/api/place/textsearch/json?query=" + params[0] + params[1] + "&language=tr&key=YOUR_API_KEY");
				} else {
					// Nearby search: a 500 m radius around params[0],params[1], limited to points
					// of interest.
					url = new URL(alchemy.getMapsHost() + "/maps/api/place/search/json?radius=500&sensor=true&types=point_of_interest&key=YOUR_API_KEY&location=" + params[0] + "," + params[1]);
				}
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// The request is sent as POST; getInputStream performs it.
				conn.setRequestMethod("POST");
				InputStream is = conn.getInputStream();
				jsonData = convertStreamToString(is);
				Gson gson = new Gson();
				// Gson maps the response body into GoogleApiJson, and getResults yields the list
				// of places.
				gsonApiJson = gson.fromJson(jsonData, GoogleApiJson.class);
				return gsonApiJson.getResults();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
				// Logs the raw body so that a malformed response can be inspected.
				Log.d(TAG, "JSON Data: '" + jsonData + "'");
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(final List<GoogleApiJsonResults> listPoiNearby) {
			// The field keeps the parameter, but the listeners below capture the parameter itself.
			this.listPoiNearby = listPoiNearby;
			// Old place markers are removed first, so only the latest result is drawn; the manual
			// pin is not in this list.
			for (Marker placeMarker : placeMarkers) {
				placeMarker.remove();
			}
			placeMarkers.clear();
			// A fresh adapter for each result; the marker listener below uses this local adapter,
			// not the activity field.
			CustomPoiAdapter adapterPoiNearby = new CustomPoiAdapter(context, R.layout.row_map_places_nearby, listPoiNearby);
			listViewNearbyList = (ListView) findViewById(R.id.listViewPoiNearby);
			listViewNearbyList.setAdapter(adapterPoiNearby);

			if (listPoiNearby == null || listPoiNearby.size() == 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.map_not_found_places_text), Toast.LENGTH_LONG).show();
			} else if (listPoiNearby != null && listPoiNearby.size() != 0) {
				// Each result gets a non-draggable marker titled with its name; markerSelected
				// resets because the earlier markers are gone.
				for (int i = 0; i <= listPoiNearby.size() - 1; i++) {
					Double markerDynamicLatitude = Double.parseDouble(listPoiNearby.get(i).getGeometry().getLocation().getLat());
					Double markerDynamicLongitude = Double.parseDouble(listPoiNearby.get(i).getGeometry().getLocation().getLng());
					LatLng markerPosition = new LatLng(markerDynamicLatitude, markerDynamicLongitude);
					markerOptions.position(markerPosition);
					markerOptions.draggable(false);
					markerOptions.title(listPoiNearby.get(i).getName());
					markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_place_icon));
					markerNearbies = googleMap.addMarker(markerOptions);
					placeMarkers.add(markerNearbies);
					markerSelected = null;
					// Results without a vicinity, normally text-search ones, set the camera
					// target, so the last such result wins.
					if (listPoiNearby.get(i).getVicinity() == null) {
						searchLatitude = markerDynamicLatitude;
						searchLongitude = markerDynamicLongitude;
					}
				}
			}

			// Nearby-search results carry a vicinity, so the camera returns to the user's
			// position. Text-search results usually do not, so the camera moves to the last such
			// result at zoom 14. An empty or null list leaves the camera where it is.
			if (listPoiNearby != null && listPoiNearby.size() != 0 && listPoiNearby.get(0).getVicinity() != null) {
				LatLng myPosition = new LatLng(myLatitude, myLongitude);
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(myPosition));
				CameraPosition cameraNearby = new CameraPosition.Builder().target(myPosition).zoom(15).bearing(45).tilt(45).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraNearby));
			} else if (listPoiNearby != null && listPoiNearby.size() != 0) {
				LatLng searchPosition = new LatLng(searchLatitude, searchLongitude);
				googleMap.moveCamera(CameraUpdateFactory.newLatLng(searchPosition));
				CameraPosition cameraNearby = new CameraPosition.Builder().target(searchPosition).zoom(14).bearing(45).tilt(45).build();
				googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraNearby));
			}

			// Tapping a row returns the result's latitude and longitude strings as the API gave
			// them, plus its name and either the vicinity, the formatted address, or an empty line
			// when neither exists.
			listViewNearbyList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					String nearbyPoiPlaceId = listPoiNearby.get(position).getGeometry().getLocation().getLat();
					String nearbyPoiLatitude = listPoiNearby.get(position).getGeometry().getLocation().getLng();
					String nearbyPoiName = listPoiNearby.get(position).getName();
					String nearbyPoiAddress = ((listPoiNearby.get(position).getVicinity() != null) ? listPoiNearby.get(position).getVicinity() : "");
					nearbyPoiAddress = ((listPoiNearby.get(position).getVicinity() == null) ? ((listPoiNearby.get(position).getFormatted_address() != null) ? listPoiNearby.get(position).getFormatted_address() : "") : nearbyPoiAddress);
					setResult(RESULT_OK, new Intent().putExtra("lat", nearbyPoiPlaceId).putExtra("lng", nearbyPoiLatitude).putExtra("address", nearbyPoiName +  "\n" + nearbyPoiAddress));
					finish();
				}
			});

			googleMap.setOnMarkerClickListener(new OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker clickedMarker) {
					// Place markers: the previous selection gets its normal icon back, then the
					// result whose latitude exactly equals the marker's is found; its row is
					// checked, scrolled to, and its name and address are stored for the info
					// window click.
					if (!clickedMarker.getTitle().startsWith(getString(R.string.map_manual_marker_title))) {
						if (markerSelected != null) {
							markerSelected.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.nearby_place_icon));
						}
						// With the manual pin visible, the place's info window is shown directly.
						if (markerManual != null) {
							if (markerManual.isVisible()) {
								clickedMarker.showInfoWindow();
							}
						}
						if (listPoiNearby == null || listPoiNearby.size() <= 0) {
							Toast.makeText(getApplicationContext(), getString(R.string.map_not_found_places_text), Toast.LENGTH_LONG).show();
						} else if (listPoiNearby != null && listPoiNearby.size() > 0) {
							LatLng markerPosition = clickedMarker.getPosition();
							markerLatitude = markerPosition.latitude;
							markerLongitude = markerPosition.longitude;
							markerSelected = clickedMarker;
							// Every row is reset to icon 4 on the way, so only the matching row
							// ends up with icon 0; rows are matched by latitude alone.
							for (int dynamicMarkerCount = 0; dynamicMarkerCount <= listPoiNearby.size() - 1; dynamicMarkerCount++) {
								adapterPoiNearby.getItem(dynamicMarkerCount).setCheckIcon(4);
								double dynamicLatitude = Double.parseDouble(listPoiNearby.get(dynamicMarkerCount).getGeometry().getLocation().getLat());
								if (markerPosition.latitude == dynamicLatitude) {
									if(listPoiNearby.get(dynamicMarkerCount).getVicinity() != null) {
										markerAddress = listPoiNearby.get(dynamicMarkerCount).getName() + "\n" + listPoiNearby.get(dynamicMarkerCount).getVicinity();
									} else {
										markerAddress = listPoiNearby.get(dynamicMarkerCount).getName() + "\n" + listPoiNearby.get(dynamicMarkerCount).getFormatted_address();
									}
									adapterPoiNearby.getItem(dynamicMarkerCount).setCheckIcon(0);
									clickedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.selected_place_icon));
									adapterPoiNearby.notifyDataSetChanged();
									listViewNearbyList.setSelection(dynamicMarkerCount);
								}
							}
						}
					} else {
						// Manual pin: only its info window is shown.
						clickedMarker.showInfoWindow();
					}
					// Returning true consumes the click, so the map skips its default camera move
					// and info window.
					return true;
				}
			});

		}
	}

}
