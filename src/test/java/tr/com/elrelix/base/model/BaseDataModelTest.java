/*
 * Checks two rules of the data model: that a model's type arguments resolve from its own class,
 * with its hash code depending on that class and not only on its id, and that
 * NewRecordsAwareHashSet counts two copies of one received message as a single new record.
 */
package tr.com.elrelix.base.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import tr.com.elrelix.etkinlik.model.Kullanici;
import tr.com.elrelix.etkinlik.model.Personel;
import tr.com.elrelix.etkinlik.model.RelationConversation;
import tr.com.elrelix.tools.helper.NewRecordsAwareHashSet;

public class BaseDataModelTest {

    @Test
    public void typeArgumentsAndIdentityComeFromTheModelClass() {
        Personel personel = new Personel();
        assertEquals(Personel.class, personel.getModelClass());
        assertEquals(Kullanici.class, personel.getUserClass());

        Kullanici kullanici = new Kullanici();
        personel.setId("7");
        kullanici.setId("7");
        // Both objects have id "7" yet different classes, and the assertion requires their hash
        // codes to differ.
        assertNotEquals(personel.hashCode(), kullanici.hashCode());
    }

    @Test
    public void twoCopiesOfOneReceivedMessageCountAsOneNewRecord() {
        // "me" is the owner; received() sets the sender to "other", which makes each copy an
        // incoming message.
        NewRecordsAwareHashSet<RelationConversation> conversation = new NewRecordsAwareHashSet<RelationConversation>("me");
        conversation.add(received(null));
        // This copy differs only in its file name (null in the first, a file in the second); id
        // and message number stay the same.
        conversation.add(received("kedi.gif"));
        assertEquals(1, conversation.getNumberOfNewRecords());
    }

    private static RelationConversation received(String fileName) {
        RelationConversation relationConversation = new RelationConversation();
        relationConversation.setId("m1");
        relationConversation.getMessage().setSenderChateeId("other");
        relationConversation.getMessage().setMessageNo(5);
        relationConversation.getMessage().setFileName(fileName);
        return relationConversation;
    }
}
