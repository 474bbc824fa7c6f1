package tr.com.elrelix.tools.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import tr.com.elrelix.base.model.BaseModel;
import tr.com.elrelix.etkinlik.model.RelationConversation;

/**
 * HashSet that also lists conversations from other chatees that have not been notified yet.
 */
public class NewRecordsAwareHashSet<T extends BaseModel> extends HashSet<T> {
    List<T> listNewRecords = Collections.synchronizedList(new ArrayList<T>());
    String ownerChatee;

    public NewRecordsAwareHashSet(String _ownerChatee) {
        this.ownerChatee = _ownerChatee;
    }

    @Override
    public boolean add(T object) {
        // The new-record check runs only when add returns true, so re-adding an equal element
        // does not list it again.
        boolean result = super.add(object);

        // conversations not sent by the owner and not yet notified count as new records
        if (result && object instanceof RelationConversation) {
            RelationConversation rc = (RelationConversation)object;
            // Message, sender and sender id must be non-null. A null owner makes every message
            // count as new.
            if (!rc.getMessage().getSenderChatee().getId().equals(ownerChatee)) {
                if (rc.getNotifiedTime()==null && rc.getNotified()==null) {
                    listNewRecords.add(object);
                }
            }
        }
        return result;
    }

    public int getNumberOfNewRecords() {
        return listNewRecords.size();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<T> getListNewRecords() {
        return listNewRecords;
    }

    public void clearNewRecords() {
        listNewRecords.clear();
    }
}
