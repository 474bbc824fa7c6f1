// Part of the server stand-in: private groups and feed groups on the sessions that Chats holds. Endpoints:
// create-private-group.jsp, add-group.jsp, add-chatee-to-chat-group.jsp, list-chatee.jsp, get-lookup-chat-group.jsp,
// get-relation-chatee-chat-group.jsp, get-group-detail.jsp, follow-feed.jsp, leave-feed.jsp, get-published-messages.jsp,
// get-list-followed-lookup-chat-group.jsp (shared/spec/SERVER-API.md 2.3). The group-* system messages that members
// send through send-message.jsp change the group here (members, roles, name, definition, photo). The feed groups,
// their menus, posts and publishers are the stand-in's data: stubs/server/feeds.json (or -Dstandin.feeds=FILE), loaded
// at start.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import standin.Chats.Member;
import standin.Chats.Message;
import standin.Chats.Session;
import standin.ServerStandIn.Account;
import standin.ServerStandIn.Call;

public class Groups {

    private static final String PREFIX = "/m2m/stdsvc/etkinlik/";
    private static final String GROUP = "application/vnd.alchemy.group-";

    /** A feed group of the data file: its session (members = followers), its chatee, menu and publishers. */
    public static final class Feed {
        public final JsonObject data;
        public final Account chatee;
        public final Session session;

        Feed(JsonObject data, Account chatee, Session session) {
            this.data = data;
            this.chatee = chatee;
            this.session = session;
        }
    }

    private final ServerStandIn server;
    /** group id -> session (private groups and feeds). */
    private final Map<String, Session> groups = new ConcurrentHashMap<>();
    /** group id -> feed, in the data file's order. */
    public final Map<String, Feed> feeds = new LinkedHashMap<>();

    Groups(ServerStandIn server) {
        this.server = server;
        server.route(PREFIX + "create-private-group.jsp", this::createPrivateGroup);
        server.route(PREFIX + "add-group.jsp", this::addGroup);
        server.route(PREFIX + "add-chatee-to-chat-group.jsp", this::addChateeToChatGroup);
        server.route(PREFIX + "list-chatee.jsp", this::listChatee);
        server.route(PREFIX + "get-lookup-chat-group.jsp", this::getLookupChatGroup);
        server.route(PREFIX + "get-relation-chatee-chat-group.jsp", this::getRelationChateeChatGroup);
        server.route(PREFIX + "get-group-detail.jsp", this::getGroupDetail);
        server.route(PREFIX + "follow-feed.jsp", c -> follow(c, true));
        server.route(PREFIX + "leave-feed.jsp", c -> follow(c, false));
        server.route(PREFIX + "get-published-messages.jsp", this::getPublishedMessages);
        server.route(PREFIX + "get-list-followed-lookup-chat-group.jsp", this::getListFollowedLookupChatGroup);
        server.chats.onMessage(GROUP + "chatee-add", (s, m) -> {
            Account a = server.accountsById.get(String.valueOf(lightChateeId(m.get("text"))));
            if (a != null && isOwner(s, m.sender)) server.chats.addMember(s, a, false);
        });
        server.chats.onMessage(GROUP + "chatee-remove", (s, m) -> {
            if (m.sender.id.equals(m.get("text")) || isOwner(s, m.sender)) server.chats.removeMember(s, m.get("text"));
        });
        server.chats.onMessage(GROUP + "chatee-admin-role-add", (s, m) -> setOwner(s, m, true));
        server.chats.onMessage(GROUP + "chatee-admin-role-remove", (s, m) -> setOwner(s, m, false));
        server.chats.onMessage(GROUP + "name-change", (s, m) -> setGroupField(s, m, "pname", m.get("text")));
        server.chats.onMessage(GROUP + "definition-set-change", (s, m) -> setGroupField(s, m, "definition", m.get("text")));
        server.chats.onMessage(GROUP + "photo-set-change", (s, m) -> setGroupField(s, m, "iconFilePath", m.get("filePath")));
        server.chats.onMessage(GROUP + "photo-remove", (s, m) -> setGroupField(s, m, "iconFilePath", null));
    }

    // ---- the feed data ----

    /** Loads the feed groups (at start: post images go to the file host). */
    void loadFeeds() throws IOException {
        Path file = Path.of(System.getProperty("standin.feeds", "stubs/server/feeds.json"));
        JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("feeds")) {
            JsonObject f = e.getAsJsonObject();
            String id = f.get("id").getAsString();
            Account chatee = new Account(f.get("feedPhone").getAsString());
            chatee.name = f.get("pname").getAsString();
            chatee.active = true;
            server.accountsById.put(chatee.id, chatee);
            server.accountsByPhone.put(chatee.phone, chatee);
            JsonObject group = new JsonObject();
            group.addProperty("id", id);
            for (String k : new String[] {"pname", "definition", "longDefinition", "color", "iconFilePath"})
                if (f.has(k)) group.addProperty(k, f.get(k).getAsString());
            group.addProperty("active", true);
            JsonObject feedChatee = new JsonObject();
            feedChatee.addProperty("id", chatee.id);
            group.add("feedChatee", feedChatee);
            if (f.has("company")) group.add("lookupCompany", company(f.getAsJsonObject("company")));
            Session session = server.chats.createSession(group, chatee, List.of());
            Feed feed = new Feed(f, chatee, session);
            feeds.put(id, feed);
            groups.put(id, session);
            for (JsonElement p : f.getAsJsonArray("posts")) post(feed, p.getAsJsonObject());
        }
    }

    private static JsonObject company(JsonObject c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", UUID.randomUUID().toString());
        for (String k : new String[] {"pname", "address1", "address2", "phoneNumber1", "phoneNumber2", "website", "email", "addressLocationUrl"})
            if (c.has(k)) o.addProperty(k, c.get(k).getAsString());
        // FeedGroupProfileActivity shows the address when the county is set, and then reads city and country too
        if (c.has("county")) {
            o.add("lookupCounty", lookup(c.get("county").getAsString()));
            o.add("lookupCity", lookup(c.get("city").getAsString()));
            o.add("lookupCountry", lookup(c.get("country").getAsString()));
        }
        return o;
    }

    private static JsonObject lookup(String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", UUID.randomUUID().toString());
        o.addProperty("pname", name);
        return o;
    }

    /** A post as the feed's chatee sends it; "image": a colour, drawn into a PNG on the file host. */
    private void post(Feed feed, JsonObject p) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("text", p.get("text").getAsString());
        if (p.has("image")) {
            String name = feed.chatee.id + "-" + UUID.randomUUID() + ".png";
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = image.getGraphics();
            g.setColor(Color.decode(p.get("image").getAsString()));
            g.fillRect(0, 0, 64, 64);
            g.dispose();
            Path file = server.getFilesDir().resolve(name);
            ImageIO.write(image, "png", file.toFile());
            fields.put("fileName", name);
            fields.put("fileMimeType", "image/png");
            fields.put("filePath", "http://127.0.0.1:" + server.getHttpPort() + "/files/" + name);
            fields.put("fileSize", String.valueOf(Files.size(file)));
        }
        server.chats.store(feed.session, feed.chatee, null, fields);
    }

    // ---- the group-* messages ----

    private boolean isOwner(Session s, Account a) {
        Member m = members(s).get(a.id);
        return m != null && m.owner;
    }

    private void setOwner(Session s, Message m, boolean owner) {
        Member member = members(s).get(m.get("text"));
        if (member != null && isOwner(s, m.sender)) member.owner = owner;
    }

    private void setGroupField(Session s, Message m, String field, String value) {
        if (s.lookupChatGroup == null || !isOwner(s, m.sender)) return;
        JsonObject group = s.lookupChatGroup.deepCopy();
        if (value == null) group.remove(field);
        else group.addProperty(field, value);
        s.lookupChatGroup = group;
    }

    /** group-chatee-add's text: the worker's LightChatee JSON, or a bare chatee id. */
    private static String lightChateeId(String text) {
        if (text == null) return null;
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject() && e.getAsJsonObject().has("chateeId")) return e.getAsJsonObject().get("chateeId").getAsString();
        } catch (RuntimeException ignored) {
            // not JSON: the id itself
        }
        return text.trim();
    }

    // ---- endpoints ----

    /** pname and chateeId×n: a private group (LookupChatGroup active=false), the caller its owner. */
    private String createPrivateGroup(Call c) {
        String name = c.param("pname");
        if (name == null || name.trim().isEmpty()) return "Fail: GroupName";
        List<Account> members = new ArrayList<>();
        for (String id : c.params("chateeId")) {
            Account a = server.accountsById.get(id);
            if (a == null || !a.active) return "Fail: NoSuchChatee";
            members.add(a);
        }
        Session s = newGroup(c.chatee, name.trim(), members);
        return ServerStandIn.reply("ChatSession", server.chats.sessionJson(s, c.chatee));
    }

    /** pname: a private group with the caller alone; its members come by add-chatee-to-chat-group.jsp. */
    private String addGroup(Call c) {
        String name = c.param("pname");
        if (name == null || name.trim().isEmpty()) return "Fail: GroupName";
        return ServerStandIn.reply("LookupChatGroup", groupJson(newGroup(c.chatee, name.trim(), List.of())));
    }

    private Session newGroup(Account owner, String name, List<Account> members) {
        JsonObject group = new JsonObject();
        String id = UUID.randomUUID().toString();
        group.addProperty("id", id);
        group.addProperty("pname", name);
        group.addProperty("active", false);
        Session s = server.chats.createSession(group, owner, members);
        groups.put(id, s);
        // the members learn of the group from its first line, as of any new session
        if (!members.isEmpty()) server.chats.store(s, owner, null, Map.of("fileMimeType", GROUP + "create", "text", name));
        return s;
    }

    /** groupId, chateeId, isOwner: an owner adds a member; the members get the group-chatee-add line. */
    private String addChateeToChatGroup(Call c) {
        Session s = groups.get(String.valueOf(c.param("groupId")));
        Account a = server.accountsById.get(String.valueOf(c.param("chateeId")));
        if (s == null || isFeed(s)) return "Fail: NoSuchGroup";
        if (a == null || !a.active) return "Fail: NoSuchChatee";
        if (!isOwner(s, c.chatee)) return "Fail: NotAnAdmin";
        if (!members(s).containsKey(a.id)) {
            JsonObject light = new JsonObject();
            light.addProperty("chateeId", a.id);
            light.addProperty("nickName", a.toJson().get("nickName").getAsString());
            light.addProperty("formattedPhoneNumber", a.phone);
            server.chats.store(s, c.chatee, null, Map.of("fileMimeType", GROUP + "chatee-add", "text", light.toString()));
        }
        members(s).get(a.id).owner |= "true".equals(c.param("isOwner"));
        return ServerStandIn.reply("ChatSession", server.chats.sessionJson(s, c.chatee));
    }

    /** The active chatees other than the caller (not the feeds), whose name or phone holds the query. */
    private String listChatee(Call c) {
        String query = c.param("query") == null ? "" : c.param("query").trim().toLowerCase(Locale.ROOT);
        JsonArray list = new JsonArray();
        for (Account a : server.accountsByPhone.values()) {
            if (!a.active || a == c.chatee || isFeedChatee(a)) continue;
            JsonObject json = a.toJson();
            if (json.get("nickName").getAsString().toLowerCase(Locale.ROOT).contains(query) || a.phone.contains(query)) list.add(json);
        }
        return ServerStandIn.reply("List<Chatee>", list);
    }

    /** groupId (query or body): a feed for anyone, a private group for its members. */
    private String getLookupChatGroup(Call c) {
        Session s = groups.get(String.valueOf(c.param("groupId")));
        if (s == null || !isFeed(s) && !members(s).containsKey(c.chatee.id)) return "Fail: NoSuchGroup";
        return ServerStandIn.reply("LookupChatGroup", groupJson(s));
    }

    /** groupId: the group's members; else (query=) the feed groups, followed ones with the caller's relation. */
    private String getRelationChateeChatGroup(Call c) {
        JsonArray list = new JsonArray();
        if (c.param("groupId") != null) {
            Session s = groups.get(c.param("groupId"));
            if (s == null || !members(s).containsKey(c.chatee.id)) return "Fail: NoSuchGroup";
            for (Member m : members(s).values()) list.add(relationJson(s, m.chatee, m));
            return ServerStandIn.reply("List<RelationChateeChatGroup>", list);
        }
        String query = c.param("query") == null ? "" : c.param("query").trim().toLowerCase(Locale.ROOT);
        for (Feed f : feeds.values()) {
            JsonObject group = groupJson(f.session);
            String text = (group.get("pname").getAsString() + " " + (group.has("definition") ? group.get("definition").getAsString() : "")).toLowerCase(Locale.ROOT);
            if (text.contains(query)) list.add(relationJson(f.session, c.chatee, members(f.session).get(c.chatee.id)));
        }
        return ServerStandIn.reply("List<RelationChateeChatGroup>", list);
    }

    /** groupId: the feed's menu items (ExtensionGroupDetail, read reflectively: Java field names, no dates). */
    private String getGroupDetail(Call c) {
        String groupId = String.valueOf(c.param("groupId"));
        if (!groups.containsKey(groupId)) return "Fail: NoSuchGroup";
        JsonArray list = new JsonArray();
        Feed feed = feeds.get(groupId);
        if (feed == null) return ServerStandIn.reply("List<ExtensionGroupDetail>", list);
        Map<String, JsonObject> categories = new LinkedHashMap<>();
        if (feed.data.has("categories"))
            for (JsonElement e : feed.data.getAsJsonArray("categories")) categories.put(e.getAsJsonObject().get("id").getAsString(), e.getAsJsonObject());
        for (JsonElement e : feed.data.getAsJsonArray("menu")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject o = new JsonObject();
            o.addProperty("id", item.get("id").getAsString());
            JsonObject group = new JsonObject();
            group.addProperty("id", groupId);
            o.add("lookupChatGroup", group);
            if (item.has("category")) o.add("lookupMenuCategory", categories.get(item.get("category").getAsString()));
            for (String k : new String[] {"title", "url", "mimeType"}) o.addProperty(k, item.get(k).getAsString());
            o.addProperty("orderIndex", item.get("orderIndex").getAsInt());
            o.addProperty("isMemberOnly", item.has("isMemberOnly") && item.get("isMemberOnly").getAsBoolean());
            list.add(o);
        }
        return ServerStandIn.reply("List<ExtensionGroupDetail>", list);
    }

    /** groupId: follows (joins) or leaves a feed; the reply is the feed's ChatSession. */
    private String follow(Call c, boolean follow) {
        Feed feed = feeds.get(String.valueOf(c.param("groupId")));
        if (feed == null) return "Fail: NoSuchFeed";
        if (follow) server.chats.addMember(feed.session, c.chatee, false);
        else if (feed.chatee != c.chatee) server.chats.removeMember(feed.session, c.chatee.id);
        JsonObject session = server.chats.sessionJson(feed.session, c.chatee);
        session.add("lookupChatGroup", groupJson(feed.session));
        return ServerStandIn.reply("ChatSession", session);
    }

    /** feedChateeId: what the feed's chatee and publishers sent to the feed, newest first. */
    private String getPublishedMessages(Call c) {
        Feed feed = null;
        for (Feed f : feeds.values()) if (f.chatee.id.equals(c.param("feedChateeId"))) feed = f;
        if (feed == null) return "Fail: NoSuchFeed";
        JsonArray list = new JsonArray();
        for (Message m : messages(feed.session)) {
            if (m.sender != feed.chatee && !isPublisher(feed, m.sender)) continue;
            JsonObject row = server.chats.rowJson(m.rows.get(m.sender.id));
            list.add(row);
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) newestFirst.add(list.get(i));
        return ServerStandIn.reply("List<RelationConversation>", newestFirst);
    }

    /** The feeds the caller publishes to. */
    private String getListFollowedLookupChatGroup(Call c) {
        JsonArray list = new JsonArray();
        for (Feed f : feeds.values())
            if (isPublisher(f, c.chatee)) {
                JsonObject o = relationJson(f.session, c.chatee, members(f.session).get(c.chatee.id));
                o.addProperty("isOwner", true);
                list.add(o);
            }
        return ServerStandIn.reply("List<RelationChateeChatGroup>", list);
    }

    // ---- Chats' data, read under its lock ----

    private Map<String, Member> members(Session s) {
        synchronized (server.chats) {
            return new LinkedHashMap<>(s.members);
        }
    }

    private List<Message> messages(Session s) {
        synchronized (server.chats) {
            return new ArrayList<>(s.messages);
        }
    }

    // ---- JSON ----

    /** The LookupChatGroup with its counters. */
    private JsonObject groupJson(Session s) {
        JsonObject o = s.lookupChatGroup.deepCopy();
        o.addProperty("cacheCtrMembers", members(s).size() - (isFeed(s) ? 1 : 0));
        if (isFeed(s)) {
            int all = 0, media = 0;
            for (Message m : messages(s)) {
                all++;
                if (m.get("filePath") != null) media++;
            }
            o.addProperty("cacheCtrMessages", all);
            o.addProperty("cacheCtrMediaMessages", media);
        }
        return o;
    }

    /** A RelationChateeChatGroup; without a member (a feed not followed) it has no id. */
    private JsonObject relationJson(Session s, Account chatee, Member m) {
        JsonObject o = new JsonObject();
        if (m != null) {
            o.addProperty("id", m.relationId);
            o.addProperty("isOwner", m.owner);
            o.addProperty("createTime", Chats.time(m.joinTime));
        } else {
            o.addProperty("isOwner", false);
        }
        o.addProperty("active", true);
        o.add("chatee", chatee.toJson());
        o.add("lookupChatGroup", groupJson(s));
        return o;
    }

    private static boolean isFeed(Session s) {
        return s.lookupChatGroup.get("active").getAsBoolean();
    }

    private boolean isFeedChatee(Account a) {
        for (Feed f : feeds.values()) if (f.chatee == a) return true;
        return false;
    }

    private static boolean isPublisher(Feed f, Account a) {
        if (!f.data.has("publishers")) return false;
        for (JsonElement p : f.data.getAsJsonArray("publishers")) if (p.getAsString().equals(a.phone)) return true;
        return false;
    }
}
