package tr.com.elrelix.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.conference.StartAudioConferenceActivity;
import tr.com.elrelix.etkinlik.LoginActivity;
import tr.com.elrelix.tools.BaseNetworkNeedingRequestAsyncTask;
import tr.com.elrelix.tools.NetworkUnavailableException;
import tr.com.elrelix.tools.image.ImageLoader;
import tr.com.zalviro.R;

/** The jobs the others rest on: permissions (J62), request tasks (J63), image loading (J64). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfrastructureTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j62SystemPromptThenTheAppsDialogToSettingsThenTheGrantRunsTheActionAgain() throws Exception {
        // The line number the login screen copies into its phone field once it may read the phone
        // state.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+12015550123");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The first launch has no grant, so the app asks the system. The request is kept so that
        // its code and permissions can be replayed at the end.
        PermissionsRequest asked = shadowOf(login).getLastRequestedPermission();
        assertEquals(AlchemyBaseActivity.REQUEST_CODE_PERMISSION_PHONE_STATE, asked.requestCode);
        TextView phone = login.findViewById(R.id.editTextLoginPhoneNumber);
        // The field text before any grant, used later to show that a refusal leaves it unchanged.
        String before = phone.getText().toString();

        // refused once: the next time the app's own dialog leads to the app's settings
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // A second login screen is built with the rationale flag set, which stands for a user who
        // refused once.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Idling runs the posted work that shows the app's permission dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.permission_sms_and_phone_warning_text),
                ((TextView) dialog.findViewById(R.id.textViewPermissionMessage)).getText().toString());
        // The settings button should open the app's details page, named by a package: uri.
        dialog.findViewById(R.id.buttonSettings).performClick();
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:tr.com.zalviro", settings.getDataString());
        assertEquals(before, phone.getText().toString());

        // The grant is made first, then the result of the first request is delivered by hand,
        // since the test drives onRequestPermissionsResult itself.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant the field holds the line number in its formatted form.
        assertEquals("+1 201-555-0123", ((TextView) login.findViewById(R.id.editTextLoginPhoneNumber)).getText().toString());
    }

    @Test
    public void j63ARequestCountsDownTimesOutAndIsRefusedOffline() throws Exception {
        // A real screen gives the request its progress dialog.
        AlchemyBaseActivity screen = Robolectric.buildActivity(StartAudioConferenceActivity.class).setup().get();
        // The latch is never counted down before the test ends, so each background call blocks
        // past its timeout.
        CountDownLatch never = new CountDownLatch(1);
        List<Object> ended = new CopyOnWriteArrayList<>();
        class Request extends BaseNetworkNeedingRequestAsyncTask<Void, String> {
            Request() {
                super(screen, 1);
                // A timeout of 3 lets the test watch the message count down to 1 and then the
                // timeout toast, without waiting long.
                setTimeoutPeriod(3);
            }

            protected String onNetworkNeedingBackgroundProcessCall(Void... params) throws Exception {
                never.await();
                return "late";
            }

            protected void onSuccess(String result) {
                ended.add(result);
            }

            protected void onException(Exception e, Void... params) {
                ended.add(e);
            }

            /**
             * There is nothing to reset.
             */
            protected void reset() {
            }
        }
        new Request().execute();
        ProgressDialog progress = screen.getProgressDialog();
        // Waits until the progress message shows one second left; the pattern allows one or more
        // spaces around the number.
        until(() -> String.valueOf(shadowOf(progress).getMessage()).matches("Lütfen bekleyin: +1 +saniye\\."));
        until(() -> screen.getString(R.string.general_timeout).equals(ShadowToast.getTextOfLatestToast()));
        // After the timeout the dialog is closed and neither onSuccess nor onException has been
        // called.
        assertTrue(!progress.isShowing() && ended.isEmpty());

        // With no network the second request ends in onException with a
        // NetworkUnavailableException.
        app().setExistsNetworkConn(false);
        new Request().execute();
        until(() -> !ended.isEmpty());
        assertTrue(ended.get(0) instanceof NetworkUnavailableException);
        // Releases the blocked background calls. ServerRule's after() waits up to 10 s (200 × 50
        // ms) for active tasks, and these would otherwise still be blocked then.
        never.countDown();
    }

    @Test
    public void j64AnImageComesFromTheFileHostOnceThenFromTheCaches() throws Exception {
        // A name unique to this run, so that no earlier run's disk file (FileCache names files by
        // the url's hash code) can stand in for the download.
        String name = "avatar-" + System.nanoTime() + ".png";
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(rule.server.getFilesDir().resolve(name).toFile())) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String url = app().getFileHostRoot() + name;
        ImageLoader loader = new ImageLoader(app());
        ImageView view = new ImageView(app());
        // The camera drawable is the placeholder shown until the download ends.
        loader.DisplayImage(url, view, R.drawable.camera);
        // The wait is for a bitmap, not the placeholder, whose pixel is red.
        until(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == Color.RED);
        // The download also left a non-empty file in the loader's disk cache.
        assertTrue(loader.getCachedBitmapFile(url).length() > 0);

        // gone from the host: memory still shows it at once
        Files.delete(rule.server.getFilesDir().resolve(name));
        ImageView again = new ImageView(app());
        // With no until here, the red bitmap must already be in place when DisplayImage returns,
        // which only the memory cache can provide once the host file is gone.
        loader.DisplayImage(url, again, R.drawable.camera);
        assertEquals(Color.RED, ((BitmapDrawable) again.getDrawable()).getBitmap().getPixel(1, 1));
    }
}
