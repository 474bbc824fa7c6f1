package tr.com.elrelix.tools.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import tr.com.elrelix.dal.chatsession.ChatSessionExtended;

public class LinkedHashMapWithPutTop extends LinkedHashMap<String, ChatSessionExtended> {
    List<ChatSessionExtended> listRecords = Collections.synchronizedList((new ArrayList<ChatSessionExtended>()));

    /**
     * Moves the session to the front by rebuilding the map, so A,B,C with putTop(C) becomes C,A,B.
     * A null id changes nothing.
     */
    public void putTop(ChatSessionExtended extended) {
        listRecords.clear();
        if (extended.getId() != null) {
            remove(extended.getId()); // put top olacağı için önce kaldır.
            listRecords.addAll(values());

            clear(); // yeniden ekleme olacağı için hafızayı resetle.

            put(extended.getId(), extended); // tepeye koymak için yeniden ekle

            // ekleme.
            for (ChatSessionExtended cs : listRecords)
                put(cs.getId(), cs); // yeniden ekle
        }

    }
}
