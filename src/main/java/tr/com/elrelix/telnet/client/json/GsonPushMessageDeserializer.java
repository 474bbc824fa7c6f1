/*
 * Turns a JSON object into a PushMessage, copying each field by key and leaving it null when the
 * key is absent or JSON null. Passing a GsonBuilder to the public constructor sets the builder's
 * date pattern and registers a second instance as the PushMessage adapter. A Gson built from that
 * builder afterwards sends PushMessage parsing through deserialize. The two timestamps are read
 * with this class's own formatter, not the builder's pattern.
 */
package tr.com.elrelix.telnet.client.json;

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
import java.util.Date;

import tr.com.elrelix.telnet.client.model.PushMessage;

public class GsonPushMessageDeserializer implements JsonDeserializer {
	private static final String TAG = GsonPushMessageDeserializer.class.getSimpleName();
    /**
     * Uses a 24-hour clock with three millisecond digits; there is one formatter per instance,
     * reused for both timestamp fields.
     */
    private SimpleDateFormat sdfTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    private GsonPushMessageDeserializer() { }
    
    /**
     * Call this before builder.create(). The instance this constructor makes only does the
     * registering.
     */
    public GsonPushMessageDeserializer(GsonBuilder builder) {
        builder.setDateFormat("yyyy-MM-dd hh:mm:ss.S");
        builder.registerTypeAdapter(PushMessage.class, new GsonPushMessageDeserializer());
    }

    @Override
    public Object deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // A non-object element, such as an array, makes getAsJsonObject throw before the type is
        // checked.
        JsonObject jsonObject = jsonElement.getAsJsonObject();
    	// Any other requested type returns null instead of throwing.
    	if (typeOfT == PushMessage.class) {
            PushMessage event = new PushMessage();
            event.setId(getAsString(jsonObject, "id"));
            event.setMessageNo(getAsInteger(jsonObject, "messageNo"));
            event.setTypeMessage(getAsInteger(jsonObject, "typeMessage"));
            event.setTypeData(getAsInteger(jsonObject, "typeData"));
            event.setApplicationId(getAsString(jsonObject, "applicationId"));
            event.setReceiverId(getAsString(jsonObject, "receiverId"));
            event.setSenderId(getAsString(jsonObject, "senderId"));
            // A time the formatter cannot parse becomes null after a printed stack trace, so the
            // rest of the message still loads.
            event.setMessageTime(getAsTimestamp(jsonObject, "messageTime"));
            event.setExpirationTime(getAsTimestamp(jsonObject, "expirationTime"));
            event.setTitle(getAsString(jsonObject, "title"));
            event.setContentType(getAsString(jsonObject, "contentType"));
            event.setMessageBody(getAsString(jsonObject, "messageBody"));
            return event;
    	}
		return null;
    }
    
    
    private String getAsString(JsonObject jsonObject, String element) {
    	// For example, {"title": null} and {} both give null.
    	if(jsonObject.get(element) != null && !jsonObject.get(element).isJsonNull()) return jsonObject.get(element).getAsString();
    	return null;
    }
    
    private Integer getAsInteger(JsonObject jsonObject, String element) {
    	// A non-numeric value makes getAsInt throw, and nothing here catches it.
    	if(jsonObject.get(element) != null && !jsonObject.get(element).isJsonNull()) return jsonObject.get(element).getAsInt();
    	return null;
    }
    
    private Double getAsDouble(JsonObject jsonObject, String element) {
    	if(jsonObject.get(element) != null) return jsonObject.get(element).getAsDouble();
    	return null;
    }
    
    private Boolean getAsBoolean(JsonObject jsonObject, String element) {
    	if(jsonObject.get(element) != null) return jsonObject.get(element).getAsBoolean();
    	return null;
    }
    
    private Timestamp getAsTimestamp(JsonObject jsonObject, String element) {
    	String dateStr = getAsString(jsonObject, element);
    	if(dateStr != null) {
    		try {
				Date date = sdfTimestamp.parse(dateStr);
				Timestamp timestamp = new Timestamp(date.getTime());
				return timestamp;
			} catch (ParseException e) {
				e.printStackTrace();
			}
    	}
    	return null;
    }

}
