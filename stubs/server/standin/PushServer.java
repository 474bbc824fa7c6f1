// Stand-in for the push (telnet) server that TelnetClient talks to: device channels, stored and
// queued PushMessages, delivered/notified receipts and heartbeats (shared/spec/PUSH.md section 8).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * One TCP port. Commands are "message -verb args" lines ended by CR, LF or NUL; every reply and
 * every pushed PushMessage (compact JSON) ends with NUL. Each connection first gets a banner.
 */
public class PushServer {
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    private final Gson gson = new Gson();
    private final String bindHost;
    private final int port;
    private ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /** Live channel of each device id (the connection that sent registerDevice last). */
    private final Map<String, OutputStream> channels = new ConcurrentHashMap<>();
    private final Map<OutputStream, Socket> socketsByStream = new ConcurrentHashMap<>();
    private final Map<String, Queue<JsonObject>> queues = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> messages = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** When the last command came in or the last frame went out. */
    public volatile long lastActivity;

    public PushServer(String bindHost, int port) {
        this.bindHost = bindHost;
        this.port = port;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName(bindHost));
        Thread acceptor = new Thread(this::acceptLoop, "PushServer");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("PushServer listening on " + bindHost + ":" + getPort());
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (Socket s : sockets) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Builds, stores and delivers (or queues) a message for receiverDeviceId; returns its id. */
    public String push(String receiverDeviceId, String senderId, int typeData, String messageBody) {
        return push(receiverDeviceId, senderId, 0, typeData, messageBody);
    }

    /** As push, with the PushMessage's typeMessage (EnumTypeMessage: 5 = Call). */
    public String push(String receiverDeviceId, String senderId, int typeMessage, int typeData, String messageBody) {
        JsonObject m = newMessage(receiverDeviceId, senderId, typeData, messageBody);
        m.addProperty("typeMessage", typeMessage);
        messages.put(m.get("id").getAsString(), m);
        deliver(m, true);
        return m.get("id").getAsString();
    }

    /** Closes the device's live channel, as a lost network or a server restart would. */
    public void drop(String deviceId) throws IOException {
        OutputStream channel = channels.get(deviceId);
        Socket s = channel == null ? null : socketsByStream.get(channel);
        if (s != null) s.close();
    }

    /** Whether the device id is one this server gave out or has a channel (a push-server device, not a Firebase token). */
    public boolean knows(String deviceId) {
        return devices.containsKey(deviceId) || channels.containsKey(deviceId) || queues.containsKey(deviceId);
    }

    JsonObject newMessage(String receiverId, String senderId, int typeData, String messageBody) {
        JsonObject m = new JsonObject();
        m.addProperty("id", UUID.randomUUID().toString());
        m.addProperty("typeMessage", 0);
        m.addProperty("typeData", typeData);
        m.addProperty("receiverId", receiverId);
        m.addProperty("senderId", senderId);
        m.addProperty("messageTime", new SimpleDateFormat(TIME_FORMAT).format(new Date()));
        m.addProperty("messageBody", messageBody);
        return m;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                sockets.add(s);
                new Thread(() -> serve(s), "PushServer-" + s.getPort()).start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket s) {
        OutputStream out = null;
        try {
            out = s.getOutputStream();
            socketsByStream.put(out, s);
            send(out, "Push server stand-in\r\n");
            InputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b == '\r' || b == '\n' || b == 0) {
                    String command = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                    line.reset();
                    if (!command.isEmpty()) {
                        handle(command, out);
                    }
                } else {
                    line.write(b);
                }
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            OutputStream closed = out;
            channels.values().removeIf(c -> c == closed);
            if (closed != null) socketsByStream.remove(closed);
            sockets.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(String command, OutputStream out) throws IOException {
        lastActivity = System.currentTimeMillis();
        System.out.println("PushServer < " + command);
        if (!command.startsWith("message -")) {
            send(out, "ERROR unknown command");
            return;
        }
        String[] verbAndArgs = command.substring("message -".length()).split(" ", 2);
        String args = verbAndArgs.length > 1 ? verbAndArgs[1].trim() : "";
        switch (verbAndArgs[0]) {
            case "registerDevice": {
                // "<id> [-cookie "<cookie>"]"; the cookie is not checked
                String id = args.split(" ")[0];
                synchronized (this) { // no message is queued between the channel and the flush
                    channels.put(id, out);
                    send(out, "OK registerDevice " + id);
                    Queue<JsonObject> queue = queues.remove(id);
                    if (queue != null) {
                        for (JsonObject m : queue) {
                            deliver(m, true);
                        }
                    }
                }
                break;
            }
            case "register": {
                JsonObject device = JsonParser.parseString(args).getAsJsonObject();
                if (!device.has("id")) {
                    device.addProperty("id", UUID.randomUUID().toString());
                }
                devices.put(device.get("id").getAsString(), device);
                send(out, gson.toJson(device));
                break;
            }
            case "pushMessage": {
                JsonObject m = JsonParser.parseString(args).getAsJsonObject();
                if (!m.has("id")) {
                    m.addProperty("id", UUID.randomUUID().toString());
                }
                messages.put(m.get("id").getAsString(), m);
                send(out, m.get("id").getAsString());
                deliver(m, true);
                break;
            }
            case "delivered":
            case "notified": {
                // The id names a stored message; its sender gets the receipt with the same body.
                JsonObject original = messages.get(args);
                if (original != null && original.has("senderId")) {
                    push(original.get("senderId").getAsString(),
                            original.has("receiverId") ? original.get("receiverId").getAsString() : null,
                            verbAndArgs[0].equals("delivered") ? 2 : 3,
                            original.has("messageBody") ? original.get("messageBody").getAsString() : null);
                }
                send(out, "OK");
                break;
            }
            case "heartBeat": {
                // "<deviceId> <millis>": reply with the id, then echo it on the device's channel
                String[] parts = args.split(" ");
                JsonObject m = newMessage(parts[0], null, 5, parts[1]);
                send(out, m.get("id").getAsString());
                CompletableFuture.delayedExecutor(200, TimeUnit.MILLISECONDS).execute(() -> deliver(m, false));
                break;
            }
            case "test":
                send(out, "OK test");
                break;
            case "login":
                send(out, "OK login");
                break;
            default:
                send(out, "ERROR unknown command");
        }
    }

    /** Writes the message on the receiver's channel, or queues it until its expirationTime. */
    private synchronized void deliver(JsonObject m, boolean queueIfOffline) {
        String receiverId = m.has("receiverId") ? m.get("receiverId").getAsString() : null;
        if (receiverId == null) {
            return;
        }
        lastActivity = System.currentTimeMillis();
        OutputStream channel = channels.get(receiverId);
        if (channel != null) {
            try {
                send(channel, gson.toJson(m));
                System.out.println("PushServer > " + receiverId + ": " + m.get("id").getAsString());
                return;
            } catch (IOException e) {
                channels.remove(receiverId, channel);
            }
        }
        if (queueIfOffline && !expired(m)) {
            queues.computeIfAbsent(receiverId, k -> new ConcurrentLinkedQueue<>()).add(m);
        }
    }

    private boolean expired(JsonObject m) {
        if (!m.has("expirationTime")) {
            return false;
        }
        try {
            return new SimpleDateFormat(TIME_FORMAT).parse(m.get("expirationTime").getAsString()).before(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static void send(OutputStream out, String frame) throws IOException {
        synchronized (out) {
            out.write((frame + "\u0000").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
