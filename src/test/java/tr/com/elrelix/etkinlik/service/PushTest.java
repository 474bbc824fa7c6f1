package tr.com.elrelix.etkinlik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import tr.com.elrelix.ServerRule;
import tr.com.elrelix.StartApp;
import tr.com.elrelix.base.AlchemyApplication;
import tr.com.elrelix.etkinlik.LoginActivity;
import tr.com.elrelix.etkinlik.ShowCurrentLogsActivity;
import tr.com.elrelix.etkinlik.SignupActivity;
import tr.com.elrelix.etkinlik.WelcomeActivity;
import tr.com.elrelix.etkinlik.helper.TypeApplicationState;
import tr.com.zalviro.R;

/** Push and the background (J10, J56, J61) from a logged-in app against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private static final String PHONE = "12015550123";

    @Rule
    public ServerRule rule = new ServerRule();

    @Test
    public void j10j56TheServiceOpensThePushLinkRegistersTheDeviceAndItsHeartbeatMatches() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        String device = app().getDeviceToken();
        assertTrue(rule.server.devices.devicesByChatee.get(app().getChateeId()).contains(device));

        alarm();
        until(() -> logged("HEART-BEAT - Notification Ok"));
    }

    // ---- the host's part

    private AlchemyApplication app() {
        return (AlchemyApplication) RuntimeEnvironment.getApplication();
    }

    /** Logs in from the launcher; then the wizard's work (J09) is taken as done and the app is Ready. */
    private void login() throws Exception {
        String password = rule.register(PHONE);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, StartApp.next(welcome)).setup().get();
        signup.onClickSignupHasAccount(null);
        until(signup::isFinishing);
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent, shadowOf(signup).getResultCode(), null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, StartApp.next(welcome)).setup().get();
        ((EditText) login.findViewById(R.id.editTextLoginPhoneNumber)).append(PHONE.substring(1));
        ((EditText) login.findViewById(R.id.editTextPassword)).append(password);
        login.onLogin(null);
        until(login::isFinishing);
        app().setLastTimeContacsSync(System.currentTimeMillis());
        while (app().getApplicationState() != TypeApplicationState.Ready) {
            app().operationSucceed();
            app().nextState();
        }
        services();
    }

    /** The system's part for services: runs each service the app started (one instance per class), destroys stopped ones. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private void services() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication system = shadowOf(app());
        for (Intent stopped; (stopped = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            if (c != null) c.destroy();
        }
        for (Intent started; (started = system.getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) services.put(name, c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
            c.withIntent(started).startCommand(0, ++startId);
        }
    }

    /** The alarm the app set goes off. */
    private void alarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        alarm.operation.send();
        services();
    }

    private boolean logged(String line) {
        ShowCurrentLogsActivity logs = Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get();
        ListView list = logs.findViewById(R.id.listViewCurrentLogs);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (String.valueOf(list.getAdapter().getItem(i)).contains(line)) return true;
        return false;
    }

    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            services();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
