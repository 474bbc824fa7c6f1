package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tr.com.elrelix.ServerRule;
import tr.com.zalviro.R;

/** Sharing from other apps into chats (J50) against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void sharingIsRefusedUntilTheAppIsReady() throws Exception {
        ActivityController<ChatGroupsAndChatsShareActivity> share = Robolectric.buildActivity(ChatGroupsAndChatsShareActivity.class, shareText("Merhaba")).setup();
        assertTrue(share.get().isFinishing());
        assertEquals(share.get().getString(R.string.general_firstly_activate_account), ShadowToast.getTextOfLatestToast());
        share.pause().stop().destroy();
        assertFalse(ProfileTest.app().isSharingMode());
    }

    // ---- the host's part

    /** ACTION_SEND of text from another app, as Android hands it over (the text also in the clip data). */
    static Intent shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setClass(RuntimeEnvironment.getApplication(), ChatGroupsAndChatsShareActivity.class);
        ReflectionHelpers.callInstanceMethod(send, "migrateExtraStreamToClipData", ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()));
        return send;
    }
}
