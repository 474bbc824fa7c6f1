// Part of the server stand-in: chat sessions (one-on-one, private groups, feeds), messages and their receipts; relays them to the members by push.
// Endpoints: start-one-on-one-session.jsp, send-message.jsp, get-chat-session.jsp, get-messages.jsp, conversation-delivered.jsp,
// conversation-notified.jsp, get-message-detail.jsp, get-last-message-for-chatee.jsp (shared/spec/SERVER-API.md 2.3, 2.4, 3).
// Other parts build groups and feeds on it through the public API below (createSession, addMember, removeMember, sessionsOf, store, onMessage).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import standin.ServerStandIn.Account;
import standin.ServerStandIn.Call;

public class Chats {

    /** PUSH.md typeData values. */
    public static final int NEW = 0, NOTIFICATION_OF_DELIVERY = 2, NOTIFICATION_OF_NOTIFY = 3;
    /** Rows per get-messages page. */
    public static final int PAGE_SIZE = 20;
    private static final String PREFIX = "/m2m/stdsvc/etkinlik/";

    /** A member of a session; relationId is the RelationChateeChatGroup id of a group member. */
    public static final class Member {
        public final Account chatee;
        public final String relationId = UUID.randomUUID().toString();
        public volatile boolean owner;
        public final long joinTime;

        Member(Account chatee, boolean owner, long joinTime) {
            this.chatee = chatee;
            this.owner = owner;
            this.joinTime = joinTime;
        }
    }

    /**
     * A chat session. One-on-one: agent and client set, lookupChatGroup null. Group or feed: lookupChatGroup holds the
     * LookupChatGroup JSON (id, pname, active: true = feed, false = private group, ...), kept by its owner part.
     */
    public static final class Session {
        public final String id = UUID.randomUUID().toString();
        public final Account agent, client;
        public volatile JsonObject lookupChatGroup;
        public volatile boolean active = true;
        public final long createTime;
        public volatile long updateTime;
        /** chatee id -> member, in joining order. */
        public final Map<String, Member> members = new LinkedHashMap<>();
        public final List<Message> messages = new ArrayList<>();
        public volatile Message lastEntry;

        Session(Account agent, Account client, JsonObject lookupChatGroup, long now) {
            this.agent = agent;
            this.client = client;
            this.lookupChatGroup = lookupChatGroup;
            this.createTime = this.updateTime = now;
        }
    }

    /** A message; one Row per member at the time it was stored (the sender's own included). */
    public static final class Message {
        public final String id = UUID.randomUUID().toString();
        public final Session session;
        public final Account sender;
        public final Integer messageNo;
        /** send-message's fields as sent: text, fileName, fileMimeType, filePath, definition, duration, fileSize, ... */
        public final Map<String, String> fields;
        public final long createTime;
        /** chatee id -> row. */
        public final Map<String, Row> rows = new LinkedHashMap<>();

        Message(Session session, Account sender, Integer messageNo, Map<String, String> fields, long createTime) {
            this.session = session;
            this.sender = sender;
            this.messageNo = messageNo;
            this.fields = fields;
            this.createTime = createTime;
        }

        public String get(String field) {
            return fields.get(field);
        }
    }

    /** A RelationConversation: one message as one member has it, with its receipt times (0 = not yet). */
    public static final class Row {
        public final String id = UUID.randomUUID().toString();
        public final Message message;
        public final Account chatee;
        public volatile long deliveryTime, notifiedTime;

        Row(Message message, Account chatee) {
            this.message = message;
            this.chatee = chatee;
        }
    }

    private final ServerStandIn server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Row> rows = new ConcurrentHashMap<>();
    private final Map<String, Message> messages = new ConcurrentHashMap<>();
    /** sender id | chatSessionId | messageNo -> message (send-message is retried with the same key). */
    private final Map<String, Message> sent = new ConcurrentHashMap<>();
    private final Map<String, List<BiConsumer<Session, Message>>> hooks = new ConcurrentHashMap<>();
    private long lastTime;

    Chats(ServerStandIn server) {
        this.server = server;
        server.route(PREFIX + "start-one-on-one-session.jsp", this::startOneOnOneSession);
        server.route(PREFIX + "get-chat-session.jsp", this::getChatSession);
        server.route(PREFIX + "send-message.jsp", this::sendMessage);
        server.route(PREFIX + "get-messages.jsp", this::getMessages);
        server.route(PREFIX + "conversation-delivered.jsp", c -> receipt(c, false));
        server.route(PREFIX + "conversation-notified.jsp", c -> receipt(c, true));
        server.route(PREFIX + "get-message-detail.jsp", this::getMessageDetail);
        server.route(PREFIX + "get-last-message-for-chatee.jsp", this::getLastMessageForChatee);
    }

    // ---- API for the other parts ----

    /** The one-on-one session of a and b (a == b: the "notes" session), made on first use. */
    public synchronized Session oneOnOne(Account a, Account b) {
        for (Session s : sessions.values())
            if (s.lookupChatGroup == null && (s.agent == a && s.client == b || s.agent == b && s.client == a)) return s;
        Session s = new Session(a, b, null, now());
        s.members.put(a.id, new Member(a, false, s.createTime));
        s.members.putIfAbsent(b.id, new Member(b, false, s.createTime));
        sessions.put(s.id, s);
        return s;
    }

    /** A group or feed session: owner first (isOwner), then the other members. */
    public synchronized Session createSession(JsonObject lookupChatGroup, Account owner, Collection<Account> others) {
        Session s = new Session(null, null, lookupChatGroup, now());
        s.members.put(owner.id, new Member(owner, true, s.createTime));
        for (Account a : others) s.members.putIfAbsent(a.id, new Member(a, false, s.createTime));
        sessions.put(s.id, s);
        return s;
    }

    public synchronized Member addMember(Session s, Account a, boolean owner) {
        s.updateTime = now();
        return s.members.computeIfAbsent(a.id, k -> new Member(a, owner, s.updateTime));
    }

    public synchronized Member removeMember(Session s, String chateeId) {
        s.updateTime = now();
        return s.members.remove(chateeId);
    }

    public Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    /** The sessions the chatee is a member of, latest entry first. */
    public synchronized List<Session> sessionsOf(String chateeId) {
        List<Session> out = new ArrayList<>();
        for (Session s : sessions.values()) if (s.members.containsKey(chateeId)) out.add(s);
        out.sort((x, y) -> Long.compare(sortTime(y), sortTime(x)));
        return out;
    }

    /**
     * Runs hook(session, message) for each stored message of that fileMimeType, before the members' rows are made and
     * relayed (so it may change the members or the message's fields, e.g. put a conference code in "definition").
     */
    public void onMessage(String fileMimeType, BiConsumer<Session, Message> hook) {
        hooks.computeIfAbsent(fileMimeType, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(hook);
    }

    /**
     * Stores a message as if the sender had sent it (fields as send-message's parameters: text, fileMimeType, ...) and
     * pushes it (typeData New) to the other members. Returns the stored message; a repeat of a messageNo returns the first.
     */
    public Message store(Session s, Account sender, Integer messageNo, Map<String, String> fields) {
        Message m;
        synchronized (this) {
            String key = sender.id + "|" + s.id + "|" + messageNo;
            if (messageNo != null && sent.containsKey(key)) return sent.get(key);
            m = new Message(s, sender, messageNo, new LinkedHashMap<>(fields), now());
            for (BiConsumer<Session, Message> hook : hooks.getOrDefault(String.valueOf(m.get("fileMimeType")), List.of()))
                hook.accept(s, m);
            for (Member member : s.members.values()) m.rows.put(member.chatee.id, new Row(m, member.chatee));
            m.rows.putIfAbsent(sender.id, new Row(m, sender));
            for (Row r : m.rows.values()) rows.put(r.id, r);
            messages.put(m.id, m);
            if (messageNo != null) {
                sent.put(key, m);
                if (messageNo > sender.lastMessageNo) sender.lastMessageNo = messageNo;
            }
            s.messages.add(m);
            s.lastEntry = m;
            s.updateTime = m.createTime;
        }
        for (Row r : m.rows.values())
            if (r.chatee != sender) server.devices.push(r.chatee.id, sender.id, NEW, ServerStandIn.GSON.toJson(rowJson(r)));
        server.conferences.ring(m);
        return m;
    }

    // ---- JSON ----

    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }

    /** The session as the given member has it: newMessageCount is the number of others' messages it has not read. */
    public synchronized JsonObject sessionJson(Session s, Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("active", s.active);
        o.addProperty("createTime", time(s.createTime));
        o.addProperty("updateTime", time(s.updateTime));
        if (s.agent != null) o.add("chateeAgent", s.agent.toJson());
        if (s.client != null) o.add("chateeClient", s.client.toJson());
        if (s.lookupChatGroup != null) o.add("lookupChatGroup", s.lookupChatGroup);
        Message m = s.lastEntry;
        if (m != null) {
            o.add("lastEntryChatee", m.sender.toJson());
            if (m.get("text") != null) o.addProperty("lastEntry", m.get("text"));
            if (m.get("fileMimeType") != null) o.addProperty("lastEntryFileMimeType", m.get("fileMimeType"));
            o.addProperty("lastEntryTime", time(m.createTime));
        }
        int unread = 0;
        for (Message each : s.messages) {
            Row r = each.rows.get(a.id);
            if (r != null && each.sender != a && r.notifiedTime == 0) unread++;
        }
        o.addProperty("newMessageCount", unread);
        return o;
    }

    public JsonObject messageJson(Message m) {
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("active", true);
        o.addProperty("createTime", time(m.createTime));
        o.add("senderChatee", m.sender.toJson());
        if (m.messageNo != null) o.addProperty("messageNo", m.messageNo);
        String text = m.get("text");
        if (text != null) o.addProperty("messageText", text);
        for (String f : new String[] {"fileName", "filePath", "fileMimeType", "definition", "duration", "thumbnailImagePath", "originalMessageId"})
            if (m.get(f) != null) o.addProperty(f, m.get(f));
        if (m.get("fileSize") != null) o.addProperty("fileSize", Long.parseLong(m.get("fileSize")));
        return o;
    }

    /** A RelationConversation (SERVER-API.md 3.3). */
    public JsonObject rowJson(Row r) {
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id);
        o.addProperty("active", true);
        o.addProperty("tombstone", false);
        o.addProperty("createTime", time(r.message.createTime));
        JsonObject session = new JsonObject();
        session.addProperty("id", r.message.session.id);
        o.add("chatSession", session);
        o.add("chatee", r.chatee.toJson());
        o.add("message", messageJson(r.message));
        if (r.deliveryTime != 0) o.addProperty("deliveryTime", time(r.deliveryTime));
        if (r.notifiedTime != 0) o.addProperty("notifiedTime", time(r.notifiedTime));
        return o;
    }

    // ---- endpoints ----

    private String startOneOnOneSession(Call c) {
        Account other = server.accountsById.get(String.valueOf(c.param("chateeId")));
        if (other == null || !other.active) return "Fail: NoSuchChatee";
        return ServerStandIn.reply("ChatSession", sessionJson(oneOnOne(c.chatee, other), c.chatee));
    }

    /** By chatSessionId; without it the caller's sessions (the set-up wizard's sync). */
    private String getChatSession(Call c) {
        if (c.param("chatSessionId") == null) {
            JsonArray list = new JsonArray();
            for (Session s : sessionsOf(c.chatee.id)) list.add(sessionJson(s, c.chatee));
            return ServerStandIn.reply("List<ChatSession>", list);
        }
        Session s = session(c.param("chatSessionId"));
        if (s == null || !s.members.containsKey(c.chatee.id)) return "Fail: NoSuchChatSession";
        return ServerStandIn.reply("ChatSession", sessionJson(s, c.chatee));
    }

    private String sendMessage(Call c) {
        Session s = session(c.param("chatSessionId"));
        synchronized (this) {
            if (s == null || !s.members.containsKey(c.chatee.id)) return "Fail: NotAMember";
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String f : new String[] {"text", "fileName", "fileMimeType", "filePath", "definition", "duration", "fileSize", "thumbnailImagePath", "originalMessageId"}) {
            String v = c.param(f);
            if (v != null && !v.isEmpty()) fields.put(f, v);
        }
        if (fields.containsKey("fileSize") && !fields.get("fileSize").matches("\\d+")) return "Fail: FileSize";
        Integer messageNo;
        try {
            messageNo = c.param("messageNo") == null ? null : Integer.valueOf(c.param("messageNo"));
        } catch (NumberFormatException e) {
            return "Fail: MessageNo";
        }
        Message m = store(s, c.chatee, messageNo, fields);
        return ServerStandIn.reply("RelationConversation", rowJson(m.rows.get(c.chatee.id)));
    }

    /** The caller's rows of a session older than before= (default now), newest first, one page. */
    private String getMessages(Call c) {
        Session s = session(c.param("chatSessionId"));
        if (s == null) return "Fail: NoSuchChatSession";
        long before = c.param("before") == null ? Long.MAX_VALUE : parseTime(c.param("before"));
        if (before < 0) return "Fail: Before";
        JsonArray list = new JsonArray();
        synchronized (this) {
            for (int i = s.messages.size() - 1; i >= 0 && list.size() < PAGE_SIZE; i--) {
                Message m = s.messages.get(i);
                Row r = m.rows.get(c.chatee.id);
                if (r != null && m.createTime < before) list.add(rowJson(r));
            }
        }
        return ServerStandIn.reply("List<RelationConversation>", list);
    }

    /**
     * Records delivery (or reading) on the caller's rows of the given ids and echoes them. When every other member has a
     * message, its sender's row gets the time too and is pushed to the sender.
     */
    private String receipt(Call c, boolean notified) {
        JsonArray list = new JsonArray();
        List<Row> toSenders = new ArrayList<>();
        synchronized (this) {
            long now = now();
            for (String id : c.params("id")) {
                Row r = rows.get(id);
                if (r == null || r.chatee != c.chatee) continue;
                Message m = r.message;
                Row senderRow = m.rows.get(m.sender.id);
                // the sender's own row gets its times from the others' receipts only
                if (r != senderRow && r.deliveryTime == 0) r.deliveryTime = now;
                if (r != senderRow && notified && r.notifiedTime == 0) r.notifiedTime = now;
                list.add(rowJson(r));
                if (senderRow == null || senderRow == r || (notified ? senderRow.notifiedTime : senderRow.deliveryTime) != 0) continue;
                boolean all = true;
                for (Row other : m.rows.values())
                    if (other != senderRow && (notified ? other.notifiedTime : other.deliveryTime) == 0) all = false;
                if (!all) continue;
                if (senderRow.deliveryTime == 0) senderRow.deliveryTime = now;
                if (notified) senderRow.notifiedTime = now;
                toSenders.add(senderRow);
            }
        }
        if (list.isEmpty()) return "Fail: NoSuchConversation";
        for (Row r : toSenders)
            server.devices.push(r.chatee.id, c.chatee.id, notified ? NOTIFICATION_OF_NOTIFY : NOTIFICATION_OF_DELIVERY, ServerStandIn.GSON.toJson(rowJson(r)));
        return ServerStandIn.reply("List<RelationConversation>", list);
    }

    /** One row per member of a message the caller has (read / delivered / not reached). */
    private String getMessageDetail(Call c) {
        Message m = messages.get(String.valueOf(c.param("messageId")));
        JsonArray list = new JsonArray();
        synchronized (this) {
            if (m == null || !m.rows.containsKey(c.chatee.id)) return "Fail: NoSuchMessage";
            for (Row r : m.rows.values()) list.add(rowJson(r));
        }
        return ServerStandIn.reply("List<RelationConversation>", list);
    }

    /** The missed-messages sync: the caller's received rows created after messageCreateTime, oldest first. */
    private String getLastMessageForChatee(Call c) {
        long after = c.param("messageCreateTime") == null ? 0 : parseTime(c.param("messageCreateTime"));
        if (after < 0) return "Fail: MessageCreateTime";
        List<Row> found = new ArrayList<>();
        synchronized (this) {
            for (Row r : rows.values())
                if (r.chatee == c.chatee && r.message.sender != c.chatee && r.message.createTime > after) found.add(r);
        }
        found.sort((x, y) -> Long.compare(x.message.createTime, y.message.createTime));
        JsonArray list = new JsonArray();
        for (Row r : found) list.add(rowJson(r));
        return ServerStandIn.reply("List<RelationConversation>", list);
    }

    // ---- helpers ----

    /** Now in milliseconds, strictly rising, so that before= pages never split equal times. */
    private synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static long sortTime(Session s) {
        Message m = s.lastEntry;
        return m != null ? m.createTime : s.updateTime;
    }

    /** A client time (Timestamp.toString(), "yyyy-MM-dd HH:mm:ss.f...") in milliseconds; -1 when unreadable. */
    private static long parseTime(String text) {
        try {
            return Timestamp.valueOf(text.trim()).getTime();
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }
}
