package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.zalviro.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void freshInstallGoesToTheSignupForm() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());

        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        assertNotNull(signup.findViewById(R.id.editTextSignupUserName));
        assertNotNull(signup.findViewById(R.id.editTextSignupPhoneNumber));
        assertNotNull(signup.findViewById(R.id.editTextSignupEmailAddress));
    }
}
