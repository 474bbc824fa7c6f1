// Part of the server stand-in: the video-conference server: get-conference.jsp and the UDP relay between a conference's members.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A conference is opened by a videoconf-create message (Chats calls create): its 6-digit code goes to the message's
 * definition. get-conference.jsp answers a member with the ConferenceSession. The UDP port speaks the OpCode
 * protocol of the app's ClientThread: a client sends [0x80|opcode][3-byte length, binary opcodes only][payload];
 * the server sends [0xC0|opcode][cc][3-byte length][payload], cc being the sending member's index in the conference.
 * Connect ("code:memberId:tag") is answered "Ok" (or "Fail: ..."); image, audio, stream and text packets go to the
 * conference's other connected members; Close leaves.
 */
public class Conferences {

    static final String VIDEOCONF_CREATE = "application/vnd.alchemy.videoconf-create";
    /** PushMessage typeMessage of a call (EnumTypeMessage.Call). */
    public static final int CALL = 5;
    static final int CONNECT = 4, TEXT = 1, BINARY = 2, IMAGE = 5, AUDIO = 6, CLOSE = 8;

    public static final class Conference {
        public final String code, chatSessionId;
        /** Chatee ids; a member's index is its cc. */
        public final List<String> members;
        /** member id -> its UDP address while connected. */
        public final Map<String, SocketAddress> endpoints = new ConcurrentHashMap<>();

        Conference(String code, String chatSessionId, List<String> members) {
            this.code = code;
            this.chatSessionId = chatSessionId;
            this.members = members;
        }
    }

    private final ServerStandIn server;
    private final SecureRandom random = new SecureRandom();
    public final Map<String, Conference> byCode = new ConcurrentHashMap<>();
    /** UDP address -> the conference it joined. */
    private final Map<SocketAddress, Conference> joined = new ConcurrentHashMap<>();
    private DatagramSocket udp;

    Conferences(ServerStandIn server) {
        this.server = server;
        server.route("/alchemy-video-conf/get-conference.jsp", this::getConference);
        // A videoconf-create message (text = the members' chatee ids) opens a conference; its code goes to the definition.
        server.chats.onMessage(VIDEOCONF_CREATE, (s, m) -> m.fields.put("definition", create(s.id, m.sender.id, List.of(String.valueOf(m.get("text")).split(",")))));
    }

    /** After a videoconf-create message is stored: a Call push (typeMessage Call) of the member's row to each other member. */
    void ring(Chats.Message m) {
        Conference conf = VIDEOCONF_CREATE.equals(m.get("fileMimeType")) ? byCode.get(m.get("definition")) : null;
        if (conf == null) return;
        for (String member : conf.members) {
            Chats.Row r = m.rows.get(member);
            if (r != null && r.chatee != m.sender) server.devices.push(member, m.sender.id, CALL, Chats.NEW, ServerStandIn.GSON.toJson(server.chats.rowJson(r)));
        }
    }

    /** Opens a conference of the creator and the given chatees; returns its code. */
    public synchronized String create(String chatSessionId, String creatorId, Collection<String> memberIds) {
        List<String> members = new ArrayList<>();
        members.add(creatorId);
        for (String id : memberIds) {
            if (!id.isEmpty() && !members.contains(id)) members.add(id);
        }
        String code;
        do {
            code = String.format("%06d", random.nextInt(1_000_000));
        } while (byCode.containsKey(code));
        byCode.put(code, new Conference(code, chatSessionId, members));
        return code;
    }

    /** sessionRandom = the code, uniqueMemberId = the asking chatee. */
    private String getConference(ServerStandIn.Call c) {
        Conference conf = byCode.get(String.valueOf(c.param("sessionRandom")));
        if (conf == null) return "Fail: NoSuchConference";
        if (!conf.members.contains(c.param("uniqueMemberId"))) return "Fail: NotAMember";
        JsonArray list = new JsonArray();
        for (String id : conf.members) {
            ServerStandIn.Account a = server.accountsById.get(id);
            JsonObject m = new JsonObject();
            m.addProperty("id", id);
            m.addProperty("thirdPartyAppId", c.param("applicationId"));
            m.addProperty("thirdPartyMemberUniqueId", id);
            if (a != null) m.addProperty("displayName", a.toJson().get("nickName").getAsString());
            SocketAddress at = conf.endpoints.get(id);
            m.addProperty("status", at == null ? "None" : "Connected");
            if (at instanceof InetSocketAddress) {
                m.addProperty("udpClientAddress", ((InetSocketAddress) at).getAddress().getHostAddress());
                m.addProperty("udpClientPort", ((InetSocketAddress) at).getPort());
            }
            list.add(m);
        }
        JsonObject session = new JsonObject();
        session.add("listMembers", list);
        return ServerStandIn.reply("ConferenceSession", session);
    }

    void start(String bindHost, int port) throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(bindHost), port));
        Thread t = new Thread(this::relayLoop, "Conferences-UDP");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        if (udp != null) udp.close();
    }

    public int getUdpPort() {
        return udp.getLocalPort();
    }

    private void relayLoop() {
        byte[] buf = new byte[65536];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                handle(p.getSocketAddress(), buf, p.getLength());
            } catch (IOException e) {
                if (!udp.isClosed()) e.printStackTrace();
            }
        }
    }

    private void handle(SocketAddress from, byte[] buf, int length) throws IOException {
        if (length < 1) return;
        int opCode = buf[0] & 0x3F;
        boolean binary = opCode == BINARY || opCode == IMAGE || opCode == AUDIO;
        int start = binary ? 4 : 1;
        if (length < start) return;
        byte[] payload = new byte[length - start];
        System.arraycopy(buf, start, payload, 0, payload.length);
        if (opCode == CONNECT) {
            String[] id = new String(payload, StandardCharsets.UTF_8).split(":");
            Conference conf = id.length < 2 ? null : byCode.get(id[0]);
            if (conf == null || !conf.members.contains(id[1])) {
                send(from, CONNECT, 0, "Fail: NoSuchConference".getBytes(StandardCharsets.UTF_8));
                return;
            }
            conf.endpoints.put(id[1], from);
            joined.put(from, conf);
            send(from, CONNECT, conf.members.indexOf(id[1]), "Ok".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Conference conf = joined.get(from);
        if (conf == null) return;
        String sender = null;
        for (Map.Entry<String, SocketAddress> e : conf.endpoints.entrySet()) {
            if (e.getValue().equals(from)) sender = e.getKey();
        }
        if (sender == null) return;
        if (opCode == CLOSE) {
            conf.endpoints.remove(sender);
            joined.remove(from);
        } else if (binary || opCode == TEXT) {
            int cc = conf.members.indexOf(sender);
            for (Map.Entry<String, SocketAddress> e : conf.endpoints.entrySet()) {
                if (!e.getKey().equals(sender)) send(e.getValue(), opCode, cc, payload);
            }
        }
    }

    private void send(SocketAddress to, int opCode, int cc, byte[] payload) throws IOException {
        byte[] data = new byte[payload.length + 5];
        data[0] = (byte) (0xC0 | opCode);
        data[1] = (byte) cc;
        data[2] = (byte) (payload.length >> 16);
        data[3] = (byte) (payload.length >> 8);
        data[4] = (byte) payload.length;
        System.arraycopy(payload, 0, data, 5, payload.length);
        udp.send(new DatagramPacket(data, data.length, to));
    }
}
