package tr.com.elrelix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.ServerStandIn;

/** Starts the server stand-in on free ports and points the app's settings ("alchemy_server") at it. */
public class ServerRule extends ExternalResource {

    public ServerStandIn server;

    @Override
    protected void before() throws Exception {
        server = new ServerStandIn("127.0.0.1", 0, 0, 0);
        server.start();
        String host = "http://127.0.0.1:" + server.getHttpPort();
        RuntimeEnvironment.getApplication().getSharedPreferences("alchemy_server", Context.MODE_PRIVATE).edit()
                .putString("host_address", host).putString("file_host_root", host + "/files/")
                .putString("maps_host", "http://127.0.0.1:" + server.maps.getPort())
                .putString("ftp_host", "127.0.0.1").putInt("ftp_port", server.getFtpPort())
                .putString("push_host", "127.0.0.1").putInt("push_port", server.getPushPort())
                .putString("video_conference_host", "127.0.0.1:" + server.getHttpPort()).putInt("video_conference_udp_port", server.conferences.getUdpPort())
                .putBoolean("debug", false).commit();
    }

    @Override
    protected void after() {
        endRequests();
        server.stop();
        endTimers();
    }

    /**
     * The app's running requests hand their results on within the test, as within one process: a result handed on after
     * Robolectric's reset dismisses an old progress dialog whose drawing the reset cut off, and its drawing barrier's
     * token then names one of the next test's (it failed there with "barrier token has not been posted").
     */
    static void endRequests() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200 && requests.getActiveCount() > 0; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's Timer threads end with its process, as Android's would: each test is a new process. */
    static void endTimers() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!thread.getClass().getName().equals("java.util.TimerThread")) continue;
            try {
                Field queueField = thread.getClass().getDeclaredField("queue"), more = thread.getClass().getDeclaredField("newTasksMayBeScheduled");
                queueField.setAccessible(true);
                more.setAccessible(true);
                Object queue = queueField.get(thread);
                Method clear = queue.getClass().getDeclaredMethod("clear");
                clear.setAccessible(true);
                synchronized (queue) {
                    more.setBoolean(thread, false);
                    clear.invoke(queue);
                    queue.notify();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** An account made active elsewhere (sign-up and SMS code over HTTP); returns its password. */
    public String register(String phone) throws Exception {
        post("/public/m2m/sign-up", "userName=Ada&userSurname=Lovelace&emailAddress=ada%40example.com&phoneNumber=" + phone);
        String code = server.getLastSmsCode(phone);
        post("/public/integration/activate-user", "phoneNumber=" + phone + "&activationCode=" + code);
        return "Al." + code;
    }

    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        c.getInputStream().readAllBytes();
    }
}
