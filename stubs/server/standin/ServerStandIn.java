// Stand-in for the app's server: HTTP endpoints, session check, file host, FTP upload server
// (ftpserver-core) and the push channel (PushServer). Data in memory; SMS codes go to the console.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ServerStandIn {

    /** Reply to a /m2m/stdsvc/ call without a live session: not JSON, starts with <?xml and holds Unauthorized. */
    public static final String UNAUTHORIZED = "<?xml version=\"1.0\"?><error>Unauthorized</error>";
    public static final String COOKIE_NAME = "JSESSIONID";
    public static final String FTP_USER = "alchemy", FTP_PASSWORD = "alchemy";

    /** One request as a handler sees it: query and form parameters merged, the raw body, the session's chatee. */
    public static final class Call {
        public final HttpExchange exchange;
        public final Map<String, List<String>> params = new LinkedHashMap<>();
        public final String body;
        public Account chatee;

        Call(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.body = body;
        }

        public String param(String name) {
            List<String> v = params.get(name);
            return v == null ? null : v.get(0);
        }

        public List<String> params(String name) {
            return params.getOrDefault(name, Collections.emptyList());
        }
    }

    /** Returns the reply body (JSON, "Ok...", "Fail..." text). */
    @FunctionalInterface
    public interface Handler {
        String handle(Call call) throws Exception;
    }

    /** A chatee with its user (Kullanici) and person (Personel) record. */
    public static final class Account {
        public final String id = UUID.randomUUID().toString(), agentId = UUID.randomUUID().toString(), personelId = UUID.randomUUID().toString();
        public final String phone;
        public volatile String name, surname, email, password, code;
        /** Set by chatee-update.jsp (stored as sent, Java-escaped); the photo is a file name on the file host. */
        public volatile String nickName, definition, photo;
        public volatile long codeTime;
        public volatile boolean active;
        public volatile int lastMessageNo;

        Account(String phone) {
            this.phone = phone;
        }

        public JsonObject toJson() {
            JsonObject personel = new JsonObject();
            personel.addProperty("id", personelId);
            personel.addProperty("adi", name);
            personel.addProperty("soyadi", surname);
            personel.addProperty("epostaKurumsal", email);
            personel.addProperty("telefonNoCep", phone);
            personel.addProperty("fotografFilePath", photo);
            personel.addProperty("active", active);
            JsonObject agent = new JsonObject();
            agent.addProperty("id", agentId);
            agent.addProperty("kullaniciAdi", phone);
            agent.addProperty("ePosta", email);
            agent.addProperty("sonMesajNo", lastMessageNo);
            agent.addProperty("active", active);
            agent.add("personel", personel);
            JsonObject chatee = new JsonObject();
            chatee.addProperty("id", id);
            chatee.addProperty("nickName", nickName != null ? nickName : ((name == null ? "" : name) + " " + (surname == null ? "" : surname)).trim());
            chatee.addProperty("definition", definition);
            chatee.addProperty("cachePhoneNumber", phone);
            chatee.addProperty("active", active);
            chatee.add("agent", agent);
            return chatee;
        }
    }

    private static final class Session {
        final Account account;
        volatile long lastUse = System.currentTimeMillis();

        Session(Account account) {
            this.account = account;
        }
    }

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final String bindHost;
    private final int httpPortWanted, pushPortWanted, ftpPortWanted;
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    public final Map<String, Account> accountsById = new ConcurrentHashMap<>(), accountsByPhone = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> smsOutbox = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile long sessionLifetimeMillis = 30 * 60 * 1000L;
    /** ActivationActivity counts down 120 s. */
    private volatile long activationCodeLifetimeMillis = 120 * 1000L;

    public final Contacts contacts = new Contacts(this);
    public final Chats chats = new Chats(this);
    public final Devices devices = new Devices(this);
    public final Profiles profiles = new Profiles(this);
    public final Conferences conferences = new Conferences(this);
    public final Groups groups = new Groups(this);
    public final Maps maps = new Maps(this);

    private HttpServer http;
    private ExecutorService httpExecutor;
    private PushServer push;
    private FtpServer ftp;
    private int ftpPort;
    private Path filesDir;

    public ServerStandIn(String bindHost, int httpPort, int pushPort, int ftpPort) {
        this.bindHost = bindHost;
        this.httpPortWanted = httpPort;
        this.pushPortWanted = pushPort;
        this.ftpPortWanted = ftpPort;
        route("/public/m2m/sign-up", this::signUp);
        route("/public/integration/activate-user", this::activateUser);
        route("/public/integration/re-send-activation-code", this::reSendActivationCode);
        route("/public/m2m/login", this::login);
    }

    /** Registers an endpoint. Paths under /m2m/stdsvc/ get call.chatee from the session cookie. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    public void start() throws Exception {
        filesDir = Files.createTempDirectory("standin-files");
        startFtp();
        push = new PushServer(bindHost, pushPortWanted);
        push.start();
        maps.start(bindHost, httpPortWanted == 0 ? 0 : httpPortWanted + 1);
        http = HttpServer.create(new InetSocketAddress(bindHost, httpPortWanted), 0);
        http.createContext("/", this::dispatch);
        http.createContext("/files/", this::serveFile);
        httpExecutor = Executors.newCachedThreadPool();
        http.setExecutor(httpExecutor);
        http.start();
        // The video-conference server: its UDP relay on the HTTP port's number (the app's setting names one "host:port").
        conferences.start(bindHost, getHttpPort());
        groups.loadFeeds();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (httpExecutor != null) httpExecutor.shutdownNow();
        if (push != null) push.stop();
        conferences.stop();
        if (ftp != null) ftp.stop();
        maps.stop();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getPushPort() {
        return push.getPort();
    }

    public int getFtpPort() {
        return ftpPort;
    }

    public PushServer getPushServer() {
        return push;
    }

    /** The FTP home, served under /files/. */
    public Path getFilesDir() {
        return filesDir;
    }

    public void setSessionLifetimeMillis(long millis) {
        sessionLifetimeMillis = millis;
    }

    public void setActivationCodeLifetimeMillis(long millis) {
        activationCodeLifetimeMillis = millis;
    }

    /** The last code "sent by SMS" to a phone (digits), as the phone's owner would read it. */
    public String getLastSmsCode(String phone) {
        return smsOutbox.get(phone);
    }

    // ---- onboarding ----

    private String signUp(Call c) {
        String phone = c.param("phoneNumber");
        Account existing = accountsByPhone.get(phone);
        if (existing != null) {
            sendActivationCode(existing);
            return "Fail: ExistingUser";
        }
        Account a = new Account(phone);
        a.name = c.param("userName");
        a.surname = c.param("userSurname");
        a.email = c.param("emailAddress");
        if (accountsByPhone.putIfAbsent(phone, a) != null) return "Fail: ExistingUser";
        accountsById.put(a.id, a);
        sendActivationCode(a);
        return reply("Chatee", a.toJson());
    }

    private String activateUser(Call c) {
        Account a = findAccount(c);
        if (a == null) return "Fail: NoSuchUser";
        synchronized (a) {
            if (a.code == null || System.currentTimeMillis() - a.codeTime > activationCodeLifetimeMillis) return "Fail: ActivationCodeTimeout";
            if (!a.code.equals(c.param("activationCode"))) return "Fail: ActivationCodeMismatch";
            // ActivationActivity makes "Al."+code the login password.
            a.password = "Al." + a.code;
            a.code = null;
            a.active = true;
        }
        return "Ok";
    }

    private String reSendActivationCode(Call c) {
        Account a = findAccount(c);
        if (a == null) return "Fail: NoSuchUser";
        sendActivationCode(a);
        return "Ok";
    }

    private String login(Call c) {
        Account a = accountsByPhone.get(String.valueOf(c.param("user")));
        if (a == null || !a.active || a.password == null || !a.password.equals(c.param("password"))) return "Fail: LoginIncorrect";
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, new Session(a));
        c.exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + sid + "; Path=/");
        return reply("Chatee", a.toJson());
    }

    /** By phone number; chateeId when the phone is unknown. */
    private Account findAccount(Call c) {
        Account a = c.param("phoneNumber") == null ? null : accountsByPhone.get(c.param("phoneNumber"));
        return a != null || c.param("chateeId") == null ? a : accountsById.get(c.param("chateeId"));
    }

    private void sendActivationCode(Account a) {
        synchronized (a) {
            a.code = String.format("%06d", random.nextInt(1_000_000));
            a.codeTime = System.currentTimeMillis();
            smsOutbox.put(a.phone, a.code);
        }
        System.out.println("SMS to +" + a.phone + ": " + a.code);
    }

    // ---- plumbing ----

    public static String reply(String type, JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.add("result", result);
        return GSON.toJson(o);
    }

    /** The chatee of a live session named by a Cookie header (the app sends back its Set-Cookie value verbatim). */
    private Account sessionChatee(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length < 2 || !kv[0].equals(COOKIE_NAME)) continue;
                Session s = sessions.get(kv[1]);
                long now = System.currentTimeMillis();
                if (s == null) continue;
                if (now - s.lastUse > sessionLifetimeMillis) {
                    sessions.remove(kv[1]);
                    continue;
                }
                s.lastUse = now;
                return s.account;
            }
        }
        return null;
    }

    private void dispatch(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            byte[] raw = ex.getRequestBody().readAllBytes();
            Call c = new Call(ex, new String(raw, StandardCharsets.UTF_8));
            parseForm(ex.getRequestURI().getRawQuery(), c.params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(c.body, c.params);
            String out;
            int status = 200;
            Handler h = routes.get(path);
            if (path.startsWith("/m2m/stdsvc/") && (c.chatee = sessionChatee(ex)) == null) {
                out = UNAUTHORIZED;
            } else if (h == null) {
                status = 404;
                out = "Not found";
            } else {
                try {
                    out = h.handle(c);
                } catch (Exception e) {
                    e.printStackTrace();
                    status = 500;
                    out = "Fail: " + e;
                }
            }
            String ct = out.startsWith("{") || out.startsWith("[") ? "application/json" : out.startsWith("<?xml") ? "text/xml"
                    : out.startsWith("<!DOCTYPE html") ? "text/html" : "text/plain";
            send(ex, status, ct + "; charset=UTF-8", out.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parseForm(String data, Map<String, List<String>> into) {
        if (data == null || data.isEmpty()) return;
        for (String pair : data.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a raw '%' in an unencoded value
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    /** GET /files/<name>: the files uploaded by FTP, with Range (206) and If-Modified-Since (304). */
    private void serveFile(HttpExchange ex) throws IOException {
        try (ex) {
            Path file = filesDir.resolve(ex.getRequestURI().getPath().substring("/files/".length())).normalize();
            if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long size = Files.size(file), modified = Files.getLastModifiedTime(file).toMillis() / 1000 * 1000;
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(modified), ZoneOffset.UTC)));
            String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (ims != null) {
                try {
                    if (modified <= ZonedDateTime.parse(ims, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()) {
                        ex.sendResponseHeaders(304, -1);
                        return;
                    }
                } catch (RuntimeException ignored) {
                    // an unreadable date: send the file
                }
            }
            String ct = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            ex.getResponseHeaders().set("Content-Type", ct == null ? "application/octet-stream" : ct);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            long from = 0, to = size - 1;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] r = range.substring(6).split("-", -1);
                from = Long.parseLong(r[0]);
                if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
                if (from >= size || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
            }
            long length = to - from + 1;
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[8192];
                for (long left = length; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) break;
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
        }
    }

    private void startFtp() throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(bindHost);
        listener.setPort(ftpPortWanted);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(FTP_USER);
        user.setPassword(FTP_PASSWORD);
        user.setHomeDirectory(filesDir.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
        ftpPort = factory.getListener("default").getPort();
    }

    public static void main(String[] args) throws Exception {
        ServerStandIn server = new ServerStandIn("127.0.0.1", 19080, 8091, 2121);
        server.start();
        System.out.println("Server stand-in: http://127.0.0.1:" + server.getHttpPort() + "  files /files/ = " + server.getFilesDir()
                + "  maps http://127.0.0.1:" + server.maps.getPort() + "  push " + server.getPushPort() + "  video conference udp " + server.conferences.getUdpPort() + "  ftp " + server.getFtpPort() + " (" + FTP_USER + "/" + FTP_PASSWORD + ")");
    }
}
