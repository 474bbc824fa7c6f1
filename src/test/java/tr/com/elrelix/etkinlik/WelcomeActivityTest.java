/*
 * Starts the launcher screen with no prior setup and checks that StartApp.next routes it to
 * SignupActivity. It then opens that screen with the returned intent and checks that the user
 * name, phone and email fields exist.
 */
package tr.com.elrelix.etkinlik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tr.com.elrelix.StartApp;
import tr.com.zalviro.R;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void freshInstallGoesToTheSignupForm() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = StartApp.next(welcome);
        assertEquals(SignupActivity.class.getName(), next.getComponent().getClassName());

        // The intent from StartApp.next is passed in, so SignupActivity starts exactly as the app
        // would start it.
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        assertNotNull(signup.findViewById(R.id.editTextSignupUserName));
        assertNotNull(signup.findViewById(R.id.editTextSignupPhoneNumber));
        assertNotNull(signup.findViewById(R.id.editTextSignupEmailAddress));
    }
}
