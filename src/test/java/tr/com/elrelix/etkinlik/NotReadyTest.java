/*
 * Tests the app's behaviour before it reaches the Ready state, starting from the wizard that
 * WizardTest.login opens. A lost network hides Next and shows the no-connection dialog, and the
 * network's return resumes the wizard until the state becomes Ready. Discover, tried while not
 * Ready, starts nothing and shows the not-ready dialog. network() broadcasts the system's
 * connectivity change and drains the main looper so receivers have run before each assert.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tr.com.elrelix.etkinlik.ChatTest.app;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.back;
import static tr.com.elrelix.etkinlik.wizard.WizardTest.login;
import static tr.com.elrelix.etkinlik.ChatTest.until;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import tr.com.elrelix.ServerRule;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.elrelix.etkinlik.wizard.WizardActivity;
import tr.com.zalviro.R;

/** What the app does while it is not Ready yet (the wizard still running). */
@RunWith(RobolectricTestRunner.class)
public class NotReadyTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j57NetworkLostStopsTheWizardWithItsDialogAndNetworkBackResumesIt() throws Exception {
        // login opens the wizard with this test's server.
        WizardActivity wizard = login(rule, false);
        // Contacts permissions are granted before the network returns, so the resumed wizard can
        // run on to Ready.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        network(false);
        assertEquals(View.GONE, wizard.findViewById(R.id.nextButton).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(wizard.getString(R.string.general_no_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // While offline the app stays short of Ready.
        assertNotEquals(TypeApplicationState.Ready, app().getApplicationState());

        network(true);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.nextButton).getVisibility());
        // Ready is reached asynchronously after the wizard resumes, so the test polls for it.
        until(() -> app().getApplicationState() == TypeApplicationState.Ready);
    }

    @Test
    public void j15DiscoverIsRefusedWhileNotReady() throws Exception {
        WizardActivity wizard = login(rule, false);
        // Four Next clicks walk the wizard's pages. Each click waits until Next is enabled and
        // then drains the looper so the page change is done.
        for (int page = 0; page < 4; page++) {
            until(() -> wizard.findViewById(R.id.nextButton).isEnabled());
            wizard.findViewById(R.id.nextButton).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // back takes the finished wizard to the chats screen, still not Ready.
        ChatGroupsAndChatsActivity chats = back(wizard, ChatGroupsAndChatsActivity.class);
        assertNotEquals(TypeApplicationState.Ready, app().getApplicationState());
        ChatTest.drain(chats);
        // Discover is refused: no activity starts, and the latest dialog holds the not-ready text.
        chats.onClickChatSessionDiscoverFeedGroups(null);
        assertNull(shadowOf(chats).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(chats.getString(R.string.general_not_ready)));
    }

    /** The system says the network went down or came back, as it sends CONNECTIVITY_ACTION. */
    private static void network(boolean up) {
        // The extra means "no connectivity", so it is the inverse of up.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
