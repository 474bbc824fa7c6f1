/*
 * Builds the app's model objects from JSON by hand for Gson, with one branch per target type. The
 * public constructor sets a date format on a GsonBuilder and registers fresh instances of this
 * class as the deserializer for fifteen model types. At parse time Gson calls deserialize, which
 * picks a branch by exact class and reads scalar fields through helpers that return null for
 * missing keys. Nested objects are passed back to the context, so registered types re-enter this
 * class. Most branches finish with deserializeBaseFields, directly or through
 * deserializeBaseLookupFields, which fill the shared id, audit and flag fields; timestamps go
 * through one formatter per instance, guarded by a lock.
 */
package tr.com.elrelix.etkinlik.json;

import android.util.Log;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

import tr.com.elrelix.base.model.BaseDataModel;
import tr.com.elrelix.base.model.BaseLookupModel;
import tr.com.elrelix.dal.chatsession.ChatSessionExtended;
import tr.com.elrelix.dal.contacts.RelationChateeContacts;
import tr.com.elrelix.etkinlik.model.ChatSession;
import tr.com.elrelix.etkinlik.model.Chatee;
import tr.com.elrelix.etkinlik.model.Kullanici;
import tr.com.elrelix.etkinlik.model.LookupAgentGroup;
import tr.com.elrelix.etkinlik.model.LookupChatGroup;
import tr.com.elrelix.etkinlik.model.LookupCity;
import tr.com.elrelix.etkinlik.model.LookupCompany;
import tr.com.elrelix.etkinlik.model.LookupCountry;
import tr.com.elrelix.etkinlik.model.LookupCounty;
import tr.com.elrelix.etkinlik.model.Message;
import tr.com.elrelix.etkinlik.model.Personel;
import tr.com.elrelix.etkinlik.model.RelationChateeChatGroup;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.etkinlik.model.helper.LightChatee;
import tr.com.elrelix.telnet.client.model.MobileDevice;

/**
 * Implements the raw JsonDeserializer interface, so deserialize returns Object and every nested
 * context.deserialize result below needs a cast to the model type.
 */
public class GsonGeneralDeserializer implements JsonDeserializer {


    /**
     * Log tag used when deserialize is asked for a type it has no branch for.
     */
    private final static String TAG = "GsonGeneralDeserializer";

    /**
     * Parses server timestamps with a 24-hour hour field and three-digit milliseconds.
     * SimpleDateFormat keeps mutable parse state, which is why getAsTimestamp locks on it; each
     * instance has its own formatter, so the lock only orders calls within one instance.
     */
    private SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Gives each thread its own map, created empty and insertion-ordered on that thread's first
     * get, so threads never share entries.
     */
    private final ThreadLocal<Map<String,BaseDataModel>> cache = new ThreadLocal<Map<String,BaseDataModel>> () {
        // Runs once per thread, on the first get from that thread.
        @Override protected Map<String,BaseDataModel> initialValue() {
            return new LinkedHashMap<String, BaseDataModel>();
        }
    };

    /**
     * Used by the public constructor to make the adapter instances it registers; it leaves the
     * builder untouched and registers nothing, so building an adapter does not recurse.
     */
    private GsonGeneralDeserializer(){}

    /**
     * GsonBuilder icin hazirlanan Deserializer objesi...
     */
    public GsonGeneralDeserializer(GsonBuilder gsonBuilder) {
        // Sets the pattern Gson itself uses for Date fields that it parses without this class. It
        // differs from sdfTimestamp: it uses a 12-hour hour field and a single millisecond letter.
        // Fields read through getAsTimestamp here never use this pattern.
        gsonBuilder.setDateFormat("yyyy-MM-dd hh:mm:ss.S");

        // Each registered type gets its own new instance, and so its own formatter and lock. The
        // object built by this constructor is not registered itself; only these instances are.
        gsonBuilder.registerTypeAdapter(Chatee.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(ChatSession.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(Kullanici.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LookupAgentGroup.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LookupChatGroup.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LookupCompany.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LookupCountry.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LookupCity.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LookupCounty.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(Personel.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(RelationConversation.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(RelationChateeChatGroup.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(Message.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(RelationChateeContacts.class, new GsonGeneralDeserializer());
        gsonBuilder.registerTypeAdapter(LightChatee.class, new GsonGeneralDeserializer());

    }


    /**
     * Gson does not pass a JSON null for a registered type to this method; it returns null itself.
     * Any other non-object element makes getAsJsonObject throw. Types are matched with ==, so only
     * the exact classes below are handled, and any other Type (a subclass or a parameterized type,
     * for example) reaches the final else and yields null.
     */
    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = json.getAsJsonObject();

        if (typeOfT == Chatee.class) { // entity

            Chatee entity = new Chatee();

            // A missing key hands context.deserialize a null element, which Gson turns into a null
            // field; a present object comes back into the Kullanici branch of this method.
            entity.setAgent((Kullanici) context.deserialize(jsonObject.get("agent"), Kullanici.class));
            entity.setLastGroup((LookupAgentGroup) context.deserialize(jsonObject.get("lastGroup"), LookupAgentGroup.class));
            entity.setToken(getAsString(jsonObject, "token"));
            // unescapeJava turns backslash escapes in the text into real characters and passes
            // null through, so a missing nickName stays null and needs the guard below.
            entity.setNickName(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "nickName")));
            entity.setLocate(getAsString(jsonObject, "locate"));
            entity.setCachePhoneNumber(getAsString(jsonObject, "cachePhoneNumber"));

            // One pass of replace does not collapse longer runs: three spaces between two words
            // become two, because the scan resumes after each replaced pair.
            if (entity.getNickName() != null) {
                entity.setNickName(entity.getNickName().replace("  ", " "));
            }

            // Base fields are filled after the type's own fields; see the Message branch for the
            // one key both steps write.
            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == ChatSession.class) {

            ChatSession entity = new ChatSession();

            // Three Chatee references are read independently, so a chatee that appears in several
            // places becomes separate objects, not one shared instance.
            entity.setChateeClient((Chatee) context.deserialize(jsonObject.get("chateeClient"), Chatee.class));
            entity.setChateeAgent((Chatee) context.deserialize(jsonObject.get("chateeAgent"), Chatee.class));
            entity.setLastEntryChatee((Chatee) context.deserialize(jsonObject.get("lastEntryChatee"), Chatee.class));
            entity.setLookupAgentGroup((LookupAgentGroup) context.deserialize(jsonObject.get("lookupAgentGroup"), LookupAgentGroup.class));
            entity.setLookupChatGroup((LookupChatGroup) context.deserialize(jsonObject.get("lookupChatGroup"), LookupChatGroup.class));
            entity.setLastEntry(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "lastEntry")));
            entity.setLastEntryFileMimeType(getAsString(jsonObject, "lastEntryFileMimeType"));
            // A timestamp that fails to parse becomes null, and the rest of the session is still
            // built.
            entity.setLastEntryTime(getAsTimestamp(jsonObject, "lastEntryTime"));
            entity.setCloseRequestFlag(getAsBoolean(jsonObject, "closeRequestFlag"));
            // Counts may arrive as JSON numbers or as quoted digits: a string holding 12 also
            // gives 12, but non-numeric text throws NumberFormatException and aborts the whole
            // parse.
            entity.setNewMessageCount(getAsInteger(jsonObject, "newMessageCount"));

            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == Kullanici.class) {

            Kullanici entity = new Kullanici();

            entity.setPersonel((Personel) context.deserialize(jsonObject.get("personel"), Personel.class));
            entity.setKullaniciAdi(getAsString(jsonObject, "kullaniciAdi"));
            entity.setePosta(getAsString(jsonObject, "ePosta"));
            entity.setSifreHash(getAsString(jsonObject, "sifreHash"));
            entity.setGuvenlikSorusu(getAsString(jsonObject, "guvenlikSorusu"));
            entity.setGuvenlikSorusuCevabi(getAsString(jsonObject, "guvenlikSorusuCevabi"));
            entity.setSalutation(getAsInteger(jsonObject, "salutation"));
            entity.setDateOfBirth(getAsTimestamp(jsonObject, "dateOfBirth"));
            entity.setSonMesajNo(getAsInteger(jsonObject, "sonMesajNo"));
            entity.setHataliDenemeSayisi(getAsInteger(jsonObject, "hataliDenemeSayisi"));
            entity.setSonGirisZamani(getAsTimestamp(jsonObject, "sonGirisZamani"));
            entity.setOnlineDurumu(getAsBoolean(jsonObject, "onlineDurumu"));
            entity.setSifirlamaIstegi(getAsBoolean(jsonObject, "sifirlamaIstegi"));
            entity.setWelcomeOutcome(getAsString(jsonObject, "welcomeOutcome"));
            entity.setActivationCode(getAsString(jsonObject, "activationCode"));

            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LookupAgentGroup.class) {

            // Lookup types with no fields of their own only get the lookup name and value plus the
            // base fields.
            LookupAgentGroup entity = new LookupAgentGroup();

            deserializeBaseLookupFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LookupChatGroup.class) {

            LookupChatGroup entity = new LookupChatGroup();

            // feedChatee re-enters the Chatee branch, which can in turn reach Kullanici and
            // Personel through the context.
            entity.setFeedChatee((Chatee) context.deserialize(jsonObject.get("feedChatee"), Chatee.class));
            entity.setLookupCompany((LookupCompany) context.deserialize(jsonObject.get("lookupCompany"), LookupCompany.class));
            entity.setIcon(getAsString(jsonObject, "icon"));
            entity.setColor(getAsString(jsonObject, "color"));
            entity.setIconFileName(getAsString(jsonObject, "iconFileName"));
            entity.setIconFilePath(getAsString(jsonObject, "iconFilePath"));
            entity.setIconFileMimeType(getAsString(jsonObject, "iconFileMimeType"));
            entity.setFotografFileName(getAsString(jsonObject, "fotografFileName"));
            entity.setFotografFilePath(getAsString(jsonObject, "fotografFilePath"));
            entity.setFotografFileMimeType(getAsString(jsonObject, "fotografFileMimeType"));
            entity.setLongDefinition(getAsString(jsonObject, "longDefinition"));
            entity.setCacheCtrMembers(getAsInteger(jsonObject, "cacheCtrMembers"));
            entity.setCacheCtrMessages(getAsInteger(jsonObject, "cacheCtrMessages"));
            entity.setCacheCtrMediaMessages(getAsInteger(jsonObject, "cacheCtrMediaMessages"));

            deserializeBaseLookupFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LookupCompany.class) {

            LookupCompany entity = new LookupCompany();

            // Country, city and county are nested lookups, each going through its own branch and
            // the base lookup fields.
            entity.setLookupCountry((LookupCountry) context.deserialize(jsonObject.get("lookupCountry"), LookupCountry.class));
            entity.setLookupCity((LookupCity) context.deserialize(jsonObject.get("lookupCity"), LookupCity.class));
            entity.setLookupCounty((LookupCounty) context.deserialize(jsonObject.get("lookupCounty"), LookupCounty.class));
            entity.setAddress1(getAsString(jsonObject, "address1"));
            entity.setAddress2(getAsString(jsonObject, "address2"));
            entity.setPhoneNumber1(getAsString(jsonObject, "phoneNumber1"));
            entity.setPhoneNumber2(getAsString(jsonObject, "phoneNumber2"));
            entity.setWebsite(getAsString(jsonObject, "website"));
            entity.setEmail(getAsString(jsonObject, "email"));
            entity.setAddressLocationUrl(getAsString(jsonObject, "addressLocationUrl"));

            deserializeBaseLookupFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LookupCountry.class) {

            LookupCountry entity = new LookupCountry();

            deserializeBaseLookupFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LookupCity.class) {

            LookupCity entity = new LookupCity();

            deserializeBaseLookupFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LookupCounty.class) {

            LookupCounty entity = new LookupCounty();

            deserializeBaseLookupFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == MobileDevice.class) {

            // Only the id is read for this type; no base fields are filled, so the audit and flag
            // fields keep whatever the default constructor gives.
            MobileDevice entity = new MobileDevice();


            entity.setId(getAsString(jsonObject, "id"));

            return entity;

        } else if (typeOfT == Personel.class) {

            Personel entity = new Personel();

            entity.setSicilNo(getAsString(jsonObject, "sicilNo"));
            entity.setTcKimlikNo(getAsString(jsonObject, "tcKimlikNo"));
            entity.setPasaportNo(getAsString(jsonObject, "pasaportNo"));
            entity.setYabanciKimlikNo(getAsString(jsonObject, "yabanciKimlikNo"));
            // Name parts are unescaped like nicknames, but unlike Chatee no doubled spaces are
            // collapsed here.
            entity.setAdi(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "adi")));
            entity.setIkinciAdi(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "ikinciAdi")));
            entity.setSoyadi(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "soyadi")));
            entity.setIkinciSoyadi(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "ikinciSoyadi")));
            entity.setDogumYeri(getAsString(jsonObject, "dogumYeri"));
            entity.setSalutation(getAsInteger(jsonObject, "salutation"));
            entity.setDogumTarihi(getAsTimestamp(jsonObject, "dogumTarihi"));
            entity.setTelefonNoIs(getAsString(jsonObject, "telefonNoIs"));
            entity.setTelefonNoCep(getAsString(jsonObject, "telefonNoCep"));
            entity.setTelefonNoCep2(getAsString(jsonObject, "telefonNoCep2"));
            entity.setEpostaKurumsal(getAsString(jsonObject, "epostaKurumsal"));
            entity.setEpostaKisisel(getAsString(jsonObject, "epostaKisisel"));
            entity.setFotografFilePath(getAsString(jsonObject, "fotografFilePath"));
            entity.setFotografFileName(getAsString(jsonObject, "fotografFileName"));
            entity.setFotografFileMimeType(getAsString(jsonObject, "fotografFileMimeType"));
            entity.setCalismaDurumu(getAsBoolean(jsonObject, "calismaDurumu"));

            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == RelationConversation.class) {

            RelationConversation entity = new RelationConversation();

            // The chat session is read as ChatSessionExtended, which the constructor does not
            // register, so Gson handles it with whatever adapter the Gson instance has for that
            // type, not with this class.
            entity.setChatSession((ChatSessionExtended) context.deserialize(jsonObject.get("chatSession"), ChatSessionExtended.class));
            entity.setChatee((Chatee) context.deserialize(jsonObject.get("chatee"), Chatee.class));
            entity.setMessage((Message) context.deserialize(jsonObject.get("message"), Message.class));
            entity.setSessionToken(getAsString(jsonObject, "sessionToken"));
            entity.setDeliveryTime(getAsTimestamp(jsonObject, "deliveryTime"));
            entity.setNotifiedTime(getAsTimestamp(jsonObject, "notifiedTime"));
            // createTime is read here and again by deserializeBaseFields from the same key, so
            // both writes carry the same value.
            entity.setCreateTime(getAsTimestamp(jsonObject, "createTime"));
            entity.setProgress(getAsInteger(jsonObject, "progress"));
            // getAsBoolean parses string values leniently: the text TRUE in any case gives true,
            // and any other text, or a number such as 1, gives false.
            entity.setIsDownloaded(getAsBoolean(jsonObject, "isDownloaded"));
            entity.setIsAvailable(getAsBoolean(jsonObject, "isAvailable"));
            entity.setTypeUploadError(getAsInteger(jsonObject, "typeUploadError"));
            // Byte progress is read as an Integer, so values beyond the int range fail to parse,
            // unlike fileSize in Message, which is read as a Long.
            entity.setProgressInBytes(getAsInteger(jsonObject, "progressInBytes"));
            entity.setAutoIncrementId(getAsInteger(jsonObject, "autoIncrementId"));

            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == RelationChateeChatGroup.class) {

            RelationChateeChatGroup entity = new RelationChateeChatGroup();

            entity.setLookupChatGroup((LookupChatGroup) context.deserialize(jsonObject.get("lookupChatGroup"), LookupChatGroup.class));
            entity.setChatee((Chatee) context.deserialize(jsonObject.get("chatee"), Chatee.class));
            entity.setIsOwner(getAsBoolean(jsonObject, "isOwner"));

            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == Message.class) {

            Message entity = new Message();

            entity.setSenderChatee((Chatee) context.deserialize(jsonObject.get("senderChatee"), Chatee.class));
            // originalMessage recurses into this same branch, and the nesting goes as deep as the
            // JSON does.
            entity.setOriginalMessage((Message) context.deserialize(jsonObject.get("originalMessage"), Message.class));
            entity.setOriginalMessageId(getAsString(jsonObject, "originalMessageId"));
            entity.setMessageText(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "messageText")));
            entity.setFileName(getAsString(jsonObject, "fileName"));
            entity.setFilePath(getAsString(jsonObject, "filePath"));
            entity.setFileMimeType(getAsString(jsonObject, "fileMimeType"));
            entity.setMessageNo(getAsInteger(jsonObject, "messageNo"));
            // The base step at the end reads the same definition key again and overwrites this
            // value with its unescaped form.
            entity.setDefinition(getAsString(jsonObject, "definition"));
            entity.setThumbnailImagePath(getAsString(jsonObject, "thumbnailImagePath"));
            entity.setDuration(getAsString(jsonObject, "duration"));
            // Read as a Long so that sizes above the int range survive.
            entity.setFileSize(getAsLong(jsonObject, "fileSize"));

            deserializeBaseFields(entity, jsonObject, context);

            return entity;

        } else if (typeOfT == LightChatee.class) {

            // A reduced chatee form: it has no base fields, so id, audit data and tombstone are
            // not read; active is set directly.
            LightChatee entity = new LightChatee();

            entity.setChateeId(getAsString(jsonObject, "chateeId"));

            entity.setNickName(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "nickName")));
            entity.setStatus(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "status")));
            entity.setFormattedPhoneNumber(getAsString(jsonObject, "formattedPhoneNumber"));
            entity.setActive(getAsBoolean(jsonObject, "active"));

            // Same doubled-space reduction as in the Chatee branch, guarded because a missing
            // nickName stays null.
            if (entity.getNickName() != null) {
                entity.setNickName(entity.getNickName().replace("  ", " "));
            }

            return entity;

        } else if (typeOfT == RelationChateeContacts.class) {

            // No base fields are read for contacts; only the nested session, both chatees and the
            // nickname are filled.
            RelationChateeContacts entity = new RelationChateeContacts();

            entity.setChatSession((ChatSession) context.deserialize(jsonObject.get("chatSession"), ChatSession.class));

            entity.setChatee((Chatee) context.deserialize(jsonObject.get("chatee"), Chatee.class));
            entity.setOtherChatee((Chatee) context.deserialize(jsonObject.get("otherChatee"), Chatee.class));

            entity.setNickName(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "nickName")));

            return entity;

        } else {
            // Unhandled types are only logged at debug level; execution falls through to return
            // null.
            Log.d(TAG, "type = " + typeOfT);
        }

        return null;
    }

    /**
     * A missing key or a JSON null yields null. A key present with an object value makes
     * getAsString throw.
     * Numbers and booleans come back as their text.
     */
    private String getAsString(JsonObject jsonObject, String key) {

        JsonElement jsonElement = jsonObject.get(key);

        if (jsonElement != null && !jsonElement.isJsonNull()) {
            return jsonElement.getAsString();
        } else {
            return null;
        }

    }

    /**
     * Same null rule as getAsString. Otherwise getAsInt converts the primitive, so quoted digits
     * parse, and text that is not a number throws.
     */
    private Integer getAsInteger(JsonObject jsonObject, String key) {

        JsonElement jsonElement = jsonObject.get(key);

        if (jsonElement != null && !jsonElement.isJsonNull()) {
            return jsonElement.getAsInt();
        } else {
            return null;
        }
    }

    /**
     * Same null rule; getAsLong keeps values above the int range, for example fileSize.
     */
    private Long getAsLong(JsonObject jsonObject, String key) {

        JsonElement jsonElement = jsonObject.get(key);

        if (jsonElement != null && !jsonElement.isJsonNull()) {
            return jsonElement.getAsLong();
        } else {
            return null;
        }

    }

    /**
     * Same null rule; the element's value is converted with getAsDouble.
     */
    private Double getAsDouble(JsonObject jsonObject, String key) {

        JsonElement jsonElement = jsonObject.get(key);

        if (jsonElement != null && !jsonElement.isJsonNull()) {
            return jsonElement.getAsDouble();
        } else {
            return null;
        }
    }


    /**
     * Same null rule. For a string, getAsBoolean parses the text, so only a case-insensitive true
     * gives true.
     */
    private Boolean getAsBoolean(JsonObject jsonObject, String key) {

        JsonElement jsonElement = jsonObject.get(key);

        if (jsonElement != null && !jsonElement.isJsonNull()) {
            return jsonElement.getAsBoolean();
        } else {
            return null;
        }
    }

    /**
     * server tarafında yyyy-MM-dd HH:mm:ss.SSS formatinda string convert edilp donen timestampleri getAsTimestamp vasitasiyla timestamp'e cevirir
     */
    private Timestamp getAsTimestamp(JsonObject jsonObject, String key) {

        // Reuses getAsString, so a missing key or a JSON null returns null without touching the
        // formatter.
        String timestamp = getAsString(jsonObject, key);

        if (timestamp != null) {

            try {
                Timestamp ts;
                // The lock is held only for the parse, because the shared SimpleDateFormat would
                // corrupt concurrent parses within this instance.
                synchronized (sdfTimestamp) {
                    // The formatter is lenient by default, so out-of-range fields roll over into
                    // the next unit instead of failing. Trailing text after a matched value is
                    // ignored.
                    ts = new Timestamp(sdfTimestamp.parse(timestamp).getTime());
                }
                return ts;
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Lookup models get pname unescaped and pvalue as raw text, then the shared base fields, so
     * lookup data is always filled before the base fields.
     */
    private void deserializeBaseLookupFields(BaseLookupModel bean, JsonObject jsonObject, JsonDeserializationContext context) {
        bean.setPname(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "pname")));
        bean.setPvalue(getAsString(jsonObject, "pvalue"));

        deserializeBaseFields(bean, jsonObject, context);
    }

    /**
     * Fills the fields shared by all models that reach it. The user references re-enter the
     * Kullanici branch through the context, which calls this method again for each nested user, so
     * a chain of audit users is followed as far as the JSON nests it.
     */
    private void deserializeBaseFields(BaseDataModel bean, JsonObject jsonObject, JsonDeserializationContext context) {

        bean.setId(getAsString(jsonObject, "id"));
        // definition is unescaped here, so any branch that set definition earlier ends up with
        // this value.
        bean.setDefinition(StringEscapeUtils.unescapeJava(getAsString(jsonObject, "definition")));

        bean.setCreateUser((Kullanici) context.deserialize(jsonObject.get("createUser"), Kullanici.class));
        bean.setCreateTime(getAsTimestamp(jsonObject, "createTime"));
        bean.setCreateSessionId(getAsString(jsonObject, "createSessionId"));

        bean.setUpdateUser((Kullanici) context.deserialize(jsonObject.get("updateUser"), Kullanici.class));
        bean.setUpdateTime(getAsTimestamp(jsonObject, "updateTime"));
        bean.setUpdateSessionId(getAsString(jsonObject, "updateSessionId"));

        bean.setDeleteUser((Kullanici) context.deserialize(jsonObject.get("deleteUser"), Kullanici.class));
        bean.setDeleteTime(getAsTimestamp(jsonObject, "deleteTime"));
        bean.setDeleteSessionId(getAsString(jsonObject, "deleteSessionId"));
        bean.setDeleteDefinition(getAsString(jsonObject, "deleteDefinition"));

        // Both flags are Boolean wrappers and stay null when the key is missing or null.
        bean.setActive(getAsBoolean(jsonObject, "active"));
        bean.setTombstone(getAsBoolean(jsonObject, "tombstone"));
    }

}
