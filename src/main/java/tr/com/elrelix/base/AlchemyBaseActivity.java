/*
 * Serves as a base activity that gives subclasses a lazily built progress dialog, fade transitions
 * for launches made through startActivity and startActivityForResult, a request code handed to
 * each launched screen, and runtime permission helpers. Each permission helper checks the current
 * grants, then either asks the system or, when Android says a rationale should be shown, posts a
 * custom dialog that leads to the app settings screen; both paths return false, so the caller must
 * wait for a later callback. System answers arrive in onRequestPermissionsResult, which folds them
 * into one grant value and passes it to the overridable updateScreenAfterPermission.
 * getDialogResources chooses the dialog text and icon from a permission name or from a request
 * code turned into a string.
 */
package tr.com.elrelix.base;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tr.com.elrelix.tools.drawer.OverlayDrawerMenuHandler;
import tr.com.zalviro.R;

public class AlchemyBaseActivity extends Activity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	protected static final int DIALOG_PROGRES_ID = 109108107;

	protected ProgressDialog progressDialog;

	/**
	 * Each code is the absolute value of the String hash of the class simple name plus "." plus
	 * the field name, so it stays the same across runs. getDialogResources matches several of
	 * these codes in string form to pick a combined message for multi-permission requests.
	 */
	public static int REQUEST_CODE_PERMISSION_STORAGE = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_STORAGE").hashCode());

	public static int REQUEST_CODE_PERMISSION_LOCATION = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_LOCATION").hashCode());

	public static int REQUEST_CODE_PERMISSION_CONTACT_SYNC = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_CONTACT_SYNC").hashCode());

	public static int REQUEST_CODE_PERMISSION_SHARE_CONTACT = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_SHARE_CONTACT").hashCode());

	public static int REQUEST_CODE_PERMISSION_RECORD_AUDIO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_RECORD_AUDIO").hashCode());

	public static int REQUEST_CODE_PERMISSION_RECORD_VIDEO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_RECORD_VIDEO").hashCode());

	public static int REQUEST_CODE_PERMISSION_TAKE_PHOTO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_TAKE_PHOTO").hashCode());

	public static int REQUEST_CODE_PERMISSION_SEND_FILE = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_SEND_FILE").hashCode());

	public static int REQUEST_CODE_PERMISSION_SEND_AUDIO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_SEND_AUDIO").hashCode());

	public static int REQUEST_CODE_PERMISSION_SEND_GALLERY = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_SEND_GALLERY").hashCode());

	public static int REQUEST_CODE_PERMISSION_CHATEE_CHOOSE_PHOTO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_CHATEE_CHOOSE_PHOTO").hashCode());

	public static int REQUEST_CODE_PERMISSION_CHATEE_TAKE_PHOTO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_CHATEE_TAKE_PHOTO").hashCode());

	public static int REQUEST_CODE_PERMISSION_GROUP_CHOOSE_PHOTO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_GROUP_CHOOSE_PHOTO").hashCode());

	public static int REQUEST_CODE_PERMISSION_GROUP_TAKE_PHOTO = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_GROUP_TAKE_PHOTO").hashCode());

	public static int REQUEST_CODE_PERMISSION_CONTACT = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_CONTACT").hashCode());

	public static int REQUEST_CODE_PERMISSION_PHONE_STATE = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_PHONE_STATE").hashCode());

	public static int REQUEST_CODE_PERMISSION_ON_SIGN_UP = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_PERMISSION_ON_SIGN_UP").hashCode());

	public static int REQUEST_CODE_CALL_PHONE = Math.abs((AlchemyBaseActivity.class
			.getSimpleName() + ".REQUEST_CODE_CALL_PHONE").hashCode());

	/**
	 * Read from the launching intent's "requestCode" extra. It is -1 when the screen was started
	 * without that extra, for example through the startActivity override.
	 */
	private int requestCode;

	/**
	 * Assigned in onCreate by casting the application object, so the cast throws
	 * ClassCastException if the application class is not AlchemyApplication.
	 */
	protected AlchemyApplication alchemy;

	private OverlayDrawerMenuHandler drawerMenuHandler;

	private OverlayDrawerMenuHandler chateeDrawerMenuHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestCode = getIntent().getIntExtra("requestCode", -1);
		alchemy = (AlchemyApplication) getApplication();
	}

	/**
	 * Calls Activity.onCreate directly, so any onCreate override in a class between this one and
	 * the caller is skipped, and requestCode and alchemy are still set up as in onCreate.
	 */
	protected void onCreateByPassInherited(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestCode = getIntent().getIntExtra("requestCode", -1);
		alchemy = (AlchemyApplication) getApplication();
	}

	/**
	 * Like the other ByPassInherited methods, it reaches the framework implementation and skips
	 * overrides in intermediate subclasses.
	 */
	protected void onResumeByPassInherited() {
		super.onResume();
	}

	protected void onStartByPassInherited() {
		super.onStart();
	}

	protected void onPauseByPassInherited() {
		super.onPause();
	}

	protected void onBackPressedByPassInherited() {
		super.onBackPressed();
	}

	public int getRequestCode() {
		return requestCode;
	}

	/**
	 * Built on first call and then reused, so every caller shares one spinner dialog that cannot
	 * be cancelled with the back key. Showing and dismissing it is left to callers.
	 */
	public ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
		}
		return progressDialog;
	}

	public void setDrawerMenuHandler(
			OverlayDrawerMenuHandler drawerMenuHandler) {
		this.drawerMenuHandler = drawerMenuHandler;
	}

	public void setChateeDrawerMenuHandler(
			OverlayDrawerMenuHandler chateeDrawerMenuHandler) {
		this.chateeDrawerMenuHandler = chateeDrawerMenuHandler;
	}

	/**
	 * Empty here, so it does nothing unless a subclass overrides it.
	 */
	public void onDrawerMenu(View view) {
	}

	@Override
	public void startActivity(Intent intent) {
		// Only this single-argument overload adds the fade animation; no requestCode extra is
		// added, so the started screen reads -1.
		super.startActivity(intent, ActivityOptionsCompat.makeCustomAnimation(this,
				android.R.anim.fade_in, android.R.anim.fade_out).toBundle());
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		Bundle options = ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in,
				android.R.anim.fade_out).toBundle();
		// The extra is written before launching so the target's onCreate can pick it up through
		// getRequestCode. The settings screen opened from the permission dialog also goes through
		// this override.
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode, options);
	}

	/* START Permission Control **************************************************************** */

	public boolean isCallPhonePermissionGranted(final int requestCode) {
		// Returns true at once when CALL_PHONE is granted. Otherwise it asks the system when no
		// rationale is due, such as on a first request, and shows the settings dialog when Android
		// reports that the user denied it before.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.CALL_PHONE))
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CALL_PHONE }, requestCode);
			else {
				PermissionResources resources = getDialogResources(android.Manifest.permission.CALL_PHONE);
				showRedirectPermissionDialog(resources.getMessageResource(),
						resources.getImageResource(), requestCode);
			}
			// Both branches return false, so the caller must not act now and must rely on
			// onRequestPermissionsResult or a later retry.
			return false;
		}
		return true;
	}

	@SuppressLint("MissingPermission")
	public void callPhoneNumber(final String phoneNumber) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		// When the permission is missing, no call is placed here and nothing retries it. The
		// system answer comes back with REQUEST_CODE_CALL_PHONE for a subclass to handle.
		if (isCallPhonePermissionGranted(REQUEST_CODE_CALL_PHONE))
			startActivity(callIntent);
	}

	/**
	 * Follows the same check, request or dialog pattern as isCallPhonePermissionGranted, for fine
	 * location.
	 */
	public boolean isLocationPermissionGranted(final int requestCode) {
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.ACCESS_FINE_LOCATION))
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, requestCode);
			else {
				PermissionResources resources = getDialogResources(android.Manifest.permission.ACCESS_FINE_LOCATION);
				showRedirectPermissionDialog(resources.getMessageResource(),
						resources.getImageResource(), requestCode);
			}
			return false;
		}
		return true;
	}

	/**
	 * Same pattern for external storage writes; the dialog shows the storage text and icon.
	 */
	public boolean isStoragePermissionGranted(final int requestCode) {
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			else {
				PermissionResources resources = getDialogResources(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
				showRedirectPermissionDialog(resources.getMessageResource(),
						resources.getImageResource(), requestCode);
			}
			return false;
		}
		return true;
	}

	public boolean isContactsPermissionGranted(final int requestCode) {
		// The request path runs only when neither contacts permission is granted; if either one is
		// granted the method returns true.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this,
						android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// The system is asked only when neither permission has a rationale pending; otherwise
			// the dialog uses the WRITE_CONTACTS resources.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_CONTACTS)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this,
							android.Manifest.permission.READ_CONTACTS))
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS },
						requestCode);
			else {
				PermissionResources resources = getDialogResources(android.Manifest.permission.WRITE_CONTACTS);
				showRedirectPermissionDialog(resources.getMessageResource(),
						resources.getImageResource(), requestCode);
			}
			return false;
		}
		return true;
	}

	/**
	 * Uses this activity as both the context for the checks and the target of the request.
	 */
	public boolean isPermissionsGranted(final String[] permissions, final int requestCode) {
		return isPermissionsGranted(this, permissions, requestCode);
	}

	public boolean isPermissionsGranted(final Activity activity, final String[] permissions,
			final int requestCode) {
		// Collects only the permissions still missing, so the system request and dialog choice
		// involve just those.
		final ArrayList<String> permissionList = new ArrayList<>();
		for (String permission : permissions)
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
				permissionList.add(permission);
		// An empty input array also ends here with true.
		if (permissionList.isEmpty())
			return true;
		// One pending rationale among the missing permissions is enough to show the settings
		// dialog instead of a system request.
		boolean requestMessageOn = false;
		for (String permission : permissionList)
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				requestMessageOn = true;
				break;
			}
		if (requestMessageOn) {
			// With several missing permissions, the request code becomes the lookup key. For
			// example, missing CAMERA and RECORD_AUDIO with REQUEST_CODE_PERMISSION_RECORD_VIDEO
			// selects the camera, microphone and storage message. A code with no match falls back
			// to the storage message.
			if (permissionList.size() > 1) {
				PermissionResources resources = getDialogResources(String.valueOf(requestCode));
				showRedirectPermissionDialog(resources.getMessageResource(),
						resources.getImageResource(), requestCode);
			} else {
				// With one missing permission, its own name picks the resources, e.g. RECORD_AUDIO
				// gives the microphone text and icon.
				PermissionResources resources = getDialogResources(permissionList.get(0));
				showRedirectPermissionDialog(resources.getMessageResource(),
						resources.getImageResource(), requestCode);
			}
		} else
			ActivityCompat.requestPermissions(activity, permissionList.toArray(new String[permissionList.size()]),
					requestCode);
		// Reached after either the dialog or the system request, so a grant is always reported
		// later, never from this call.
		return false;
	}

	private void showRedirectPermissionDialog(final int messageResource, final int imageResource,
			final int requestCode) {
		// Posts to the UI thread so the helpers can be called from any thread while the dialog is
		// built where views may be touched.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showRedirectDailog(messageResource, imageResource, requestCode);
			}
		});
	}

	private void showRedirectDailog(final int messageResource, final int imageResource,
			final int requestCode) {
		// A new Dialog is made on each call, so repeated calls can stack several dialogs.
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.permission_dialog_screen);
		// The transparent window background lets the layout's own shape show instead of the
		// default dialog frame.
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		TextView tvMessage = (TextView) dialog.findViewById(R.id.textViewPermissionMessage);
		Button btnSetting = (Button) dialog.findViewById(R.id.buttonSettings);
		Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
		ImageView imgIcon = (ImageView) dialog.findViewById(R.id.imageViewPermissionIcon);
		imgIcon.setImageResource(imageResource);
		tvMessage.setText(messageResource);

		if (!dialog.isShowing())
			dialog.show();

		// Listeners are attached after show(), which is fine because this runs on the UI thread
		// and no click can be handled until it returns.
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				// Opens the system details screen for the package in the URI through the
				// overridden startActivityForResult, so the requestCode extra and fade animation
				// apply and the activity result arrives with the same code.
				Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						Uri.parse("package:tr.com.zalviro"));
				startActivityForResult(i, requestCode);
				dialog.dismiss();
			}
		});
		// Cancel goes through cancel() rather than dismiss() so the cancel listener below runs.
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final android.view.View v) {
				dialog.cancel();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(final DialogInterface dialog) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Checks run in order and the first match wins. Keys are either a permission name, the string
	 * form of a permission name's hash, or the string form of one of the request code fields, and
	 * any unmatched key gets the storage text and icon.
	 */
	private static PermissionResources getDialogResources(String permission) {
		if (permission.equals(android.Manifest.permission.ACCESS_FINE_LOCATION))
			return new PermissionResources(R.string.permission_location_warning_text,
					R.drawable.icon_location);
		else if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| permission
						.equals(String.valueOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE
								.hashCode())))
			return new PermissionResources(R.string.permission_storage_warning_text,
					R.drawable.icon_storage);
		else if (permission.equals(android.Manifest.permission.WRITE_CONTACTS)
				|| permission.equals(String.valueOf(android.Manifest.permission.WRITE_CONTACTS
						.hashCode())))
			return new PermissionResources(R.string.permission_contact_warning_text,
					R.drawable.icon_contact);
		else if (permission.equals(android.Manifest.permission.READ_CONTACTS)
				|| permission.equals(String.valueOf(android.Manifest.permission.READ_CONTACTS
						.hashCode())))
			return new PermissionResources(R.string.permission_contact_warning_text,
					R.drawable.icon_contact);
		else if (permission.equals(android.Manifest.permission.CAMERA))
			return new PermissionResources(R.string.permission_camera_warning_text,
					R.drawable.icon_camera);
		else if (permission.equals(android.Manifest.permission.RECORD_AUDIO))
			return new PermissionResources(R.string.permission_microphone_warning_text,
					R.drawable.icon_microphone);
		else if (permission.equals(android.Manifest.permission.READ_PHONE_STATE))
			return new PermissionResources(R.string.permission_phone_warning_text,
					R.drawable.icon_phone);
		else if (permission.equals(Manifest.permission.CALL_PHONE))
			return new PermissionResources(R.string.permission_call_phone_warning_text,
					R.drawable.icon_phone);
		else if (permission.equals(android.Manifest.permission.READ_SMS))
			return new PermissionResources(R.string.permission_sms_warning_text, R.drawable.icon_sms);
		else if (permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_RECORD_AUDIO)))
			return new PermissionResources(
					R.string.permission_microphone_and_storage_warning_text,
					R.drawable.icon_storage_microphone);
		else if (permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_TAKE_PHOTO))
				|| permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_CHATEE_TAKE_PHOTO))
				|| permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_GROUP_TAKE_PHOTO)))
			return new PermissionResources(R.string.permission_camera_and_storage_warning_text,
					R.drawable.icon_storage_camera);
		else if (permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_CONTACT)))
			return new PermissionResources(R.string.permission_contacts_and_storage_warning_text,
					R.drawable.icon_storage_contact);
		else if(permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_PHONE_STATE)))
			return new PermissionResources(R.string.permission_sms_and_phone_warning_text,
					R.drawable.icon_phone_and_sms);
		else if(permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_ON_SIGN_UP)))
			return new PermissionResources(R.string.permission_all_permission_warning_text,
					R.drawable.icon_permission);
		else if (permission.equals(String.valueOf(REQUEST_CODE_PERMISSION_RECORD_VIDEO)))
			return new PermissionResources(
					R.string.permission_camera_microphone_and_storage_warning_text,
					R.drawable.icon_storage_camera);
		else
			return new PermissionResources(R.string.permission_storage_warning_text,
					R.drawable.icon_storage);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An interrupted request can deliver empty arrays. Those are ignored, and otherwise the
		// result is forwarded as granted only when every permission in the request was granted.
		if(grantResults.length > 0) {
			// Starts at granted and takes any non-granted value, so the last denial wins. For
			// example, results [PERMISSION_GRANTED, PERMISSION_DENIED] give PERMISSION_DENIED.
			int grantResult = PackageManager.PERMISSION_GRANTED;
			for (int result : grantResults)
				if (result != PackageManager.PERMISSION_GRANTED)
					grantResult = result;
			updateScreenAfterPermission(requestCode, permissions, grantResult);
		}
	}

	/**
	 * Empty hook for subclasses, called with the request code, the permission names and the single
	 * combined result.
	 */
	public void updateScreenAfterPermission(int requestCode, String[] permissions, int grantResult) {

	}

	/* END Permission Control **************************************************************** */

	private static final class PermissionResources {

		private final int messageResource;

		private final int imageResource;

		public PermissionResources(int message, int image) {
			this.messageResource = message;
			this.imageResource = image;
		}

		public int getImageResource() {
			return imageResource;
		}

		public int getMessageResource() {
			return messageResource;
		}
	}
}
