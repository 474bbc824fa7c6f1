/*
 * Parses a push message body as JSON into a RelationConversation, using a Gson whose builder
 * GsonGeneralDeserializer prepares. On malformed JSON it prints the stack trace and the raw body
 * to standard error and returns null.
 */
package tr.com.elrelix.tools.helper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import tr.com.elrelix.etkinlik.json.GsonGeneralDeserializer;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.telnet.client.model.PushMessage;

public class AMSConverter {

    public static synchronized RelationConversation convertPushMessageToRelationConversation(
            PushMessage pPushMessage) {
        String jsonData = pPushMessage.getMessageBody();

        RelationConversation relationConversation = null;

        // Json ve CorrespondingObject-Class Dönüşümü
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The new object is discarded, so only its effect on gsonBuilder matters, and that effect
        // has to happen before create().
        new GsonGeneralDeserializer(gsonBuilder);
        Gson gson = gsonBuilder.create();

        try {
            relationConversation = gson.fromJson(jsonData, RelationConversation.class);
        } catch (JsonSyntaxException jsoExp) {
            jsoExp.printStackTrace();
            System.err.println("JSON Data: '" + jsonData + "'");
        }

        return relationConversation;
    }

}
