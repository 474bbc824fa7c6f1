/*
 * Robolectric tests for four screens, each started by `open` through an explicit intent that names
 * the component by package string and class name. `open` drives the activity to its resumed state,
 * and the test then acts on its views or click handlers directly. Toast text, finishing state, the
 * requested permissions and reflected or scroll values are checked after each step. Where the
 * screen posts work, the main looper is idled so that pending messages run before the assertions.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tr.com.elrelix.base.AlchemyBaseActivity;
import tr.com.elrelix.conference.StartAudioConferenceActivity;
import tr.com.elrelix.etkinlik.firebase.MainActivity;
import tr.com.zalviro.R;

/** The screens nothing in the app opens (J55, J66, J68, J69), opened as the host does: by an intent naming them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Builds the intent with `setClassName` rather than a class literal, so the component is
     * resolved by its name string. `setup()` runs create, start, post-create, resume and visible
     * before the instance is returned.
     */
    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent().setClassName("tr.com.zalviro", screen.getName())).setup().get();
    }

    @Test
    public void j55AudioConferenceCodeIsCheckedAsWritten() {
        StartAudioConferenceActivity screen = open(StartAudioConferenceActivity.class);
        EditText code = screen.findViewById(R.id.editTextConferenceActivationCode);
        // Each row pairs typed input with the toast it must produce: empty input gives the
        // required-field warning, five digits give the length message, and a well-formed but
        // rejected six-digit code gives the wrong-code string.
        String[][] cases = {{"", screen.getString(R.string.settings_warning_required)}, {"12345", "Kod 6 haneli olmalıdır."},
                {"123456", screen.getString(R.string.activation_code_wrong)}};
        for (String[] c : cases) {
            code.setText(c[0]);
            screen.onClickAudioConferenceOk(null);
            // The toast is read only after the main looper runs anything the click posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // No rejected input may close the screen.
            assertFalse(screen.isFinishing());
        }
        // The test expects this code to be accepted, which finishes the screen and asks for
        // permissions instead of showing a toast.
        code.setText("081927");
        screen.onClickAudioConferenceOk(null);
        assertTrue(screen.isFinishing());
        // The last permission request must carry the base activity's record-audio request code and
        // ask for both storage write and audio record, in that order.
        PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(AlchemyBaseActivity.REQUEST_CODE_PERMISSION_RECORD_AUDIO, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
    }

    @Test
    public void j66FirebaseDemoToastsTheTokenAndListsMessages() {
        MainActivity screen = open(MainActivity.class);
        View send = screen.findViewById(R.id.sendButton);
        EditText text = screen.findViewById(R.id.messageEditText);
        // Whitespace-only text counts as empty and leaves the send button disabled.
        text.setText("  ");
        assertFalse(send.isEnabled());
        text.setText("merhaba");
        assertTrue(send.isEnabled());
        // Clicking send toasts the current instance token with a "Token: " prefix and empties the
        // input box.
        send.performClick();
        assertEquals("Token: " + FirebaseInstanceId.getInstance().getToken(), ShadowToast.getTextOfLatestToast());
        assertEquals("", text.getText().toString());

        // After the added message is posted and the looper idles, the adapter's first row shows
        // the text with the name "test", and its photo view is hidden because the message has no
        // image.
        screen.addMessage("ilk mesaj");
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(R.id.messageListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("ilk mesaj", ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        assertEquals("test", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.photoImageView).getVisibility());
    }

    @Test
    public void j68RangeSliderStartsAt20To88AndFollowsTheFinger() {
        Activity screen = open(RangeTestActivity.class);
        // The range bar is the first child added to the placeholder layout.
        RangeSeekBar<?> bar = (RangeSeekBar<?>) ((LinearLayout) screen.findViewById(R.id.seekbar_placeholder)).getChildAt(0);
        // The selected bounds are private fields, so they are read by reflection; the screen must
        // start them at 20 and 88.
        assertEquals(20.0, (double) ReflectionHelpers.getField(bar, "selectedMin"), 0);
        assertEquals(88.0, (double) ReflectionHelpers.getField(bar, "selectedMax"), 0);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // A press at the left edge, halfway down the bar, pulls the lower thumb there, and the
        // assertion shows that x = 0 maps to 15.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, y, 0));
        assertEquals(15.0, (double) ReflectionHelpers.getField(bar, "selectedMin"), 0);
        // Dragging to the full width keeps moving the lower thumb, which stops at the upper value
        // of 88 rather than passing it.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth(), y, 0));
        assertEquals(88.0, (double) ReflectionHelpers.getField(bar, "selectedMin"), 0);
    }

    @Test
    public void j69OldWizardPagesForwardAndBackWithinItsFourPages() {
        WizardActivity screen = open(WizardActivity.class);
        HorizontalScrollView pages = screen.findViewById(R.id.horizontalScrollViewWizard);
        int width = pages.getWidth();
        // Five forward clicks on four pages: the first three scroll to pages 1, 2 and 3, and the
        // fifth click leaves the view on the last page.
        for (int i = 0; i < 5; i++) {
            screen.onClickNext(null);
            // The clock advances one second after each click so the scroll can settle before the
            // next step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Page n sits at n times the view width, so page 3 of 0..3 is 3 * width, and one step back
        // gives 2 * width.
        assertEquals(3 * width, pages.getScrollX());
        screen.onClickPrev(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2 * width, pages.getScrollX());
    }
}
