package tr.com.elrelix.etkinlik.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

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
        until(() -> logged("HEART-BEAT - Notification Ok") == 1);
    }

    @Test
    public void aHeartbeatThisLinkDidNotAskForRestartsTheListener() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        // the server echoes a heartbeat that another client asked for on this device's channel
        try (Socket other = new Socket("127.0.0.1", rule.server.getPushPort())) {
            other.getOutputStream().write(("message -heartBeat " + app().getDeviceToken() + " 42\r\n\0").getBytes(StandardCharsets.UTF_8));
            until(() -> logged("HEART-BEAT - NONE!") == 1);
        }
        alarm();
        until(() -> logged("HEART-BEAT - Notification Ok") == 1);
    }

    @Test
    public void aDroppedLinkReconnectsOnTheNextStart() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        rule.server.getPushServer().drop(app().getDeviceToken());
        until(() -> app().getUpdaterService().getHeartBeatMessage() == null);
        alarm();
        until(() -> app().getUpdaterService().getHeartBeatMessage() != null);
        alarm();
        until(() -> logged("HEART-BEAT - Notification Ok") == 1);
    }

    @Test
    public void j61TheLogsScreenListsTheServiceLinesAndSendsAHeartbeatByHand() throws Exception {
        ShowCurrentLogsActivity none = Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get();
        assertEquals("Updater Service is NULL!", ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        login();
        until(() -> app().getMobileDeviceId() != null);
        ShowCurrentLogsActivity logs = Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get();
        assertTrue(text(logs.findViewById(R.id.listViewCurrentLogs)).contains("onStartCommand - Started"));
        logs.onClickSendHeartBeat(null);
        until(() -> logged("HEART-BEAT - Notification Ok") == 1);
    }

    @Test
    public void j57BootAndNetworkBroadcastsStopAndRestartTheService() throws Exception {
        login();
        until(() -> app().getMobileDeviceId() != null);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(shadowOf(alarms).getNextScheduledAlarm().operation);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        network(false);
        assertNull(app().getUpdaterService());
        assertFalse(app().getExistsNetworkConn());

        network(true);
        until(() -> app().getUpdaterService() != null && app().getUpdaterService().getHeartBeatMessage() != null);
        // the missed-messages sync logged in again (the stopped service had dropped the session)
        until(() -> app().getCookie() != null);
    }

    // ---- the host's part

    /** The system's broadcast, delivered to the app's receivers. */
    private void broadcast(Intent intent) throws Exception {
        app().sendBroadcast(intent);
        services();
    }

    /** The network goes down or comes back: the connectivity state changes and the system says so. */
    private void network(boolean up) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, up, state);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(cm).setActiveNetworkInfo(up ? mobile : null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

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

    /** How often the service has logged the line (its list as the logs screen shows it). */
    private int logged(String line) {
        return text(Robolectric.buildActivity(ShowCurrentLogsActivity.class).setup().get().findViewById(R.id.listViewCurrentLogs)).split(line, -1).length - 1;
    }

    private static String text(ListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.append(list.getAdapter().getItem(i)).append('\n');
        return all.toString();
    }

    private void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            services();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
