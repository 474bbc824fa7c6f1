package tr.com.elrelix.etkinlik.helper.videoconf.model;

import java.io.Serializable;
import java.util.List;

/**
 * A conference session as returned by the server (plain Gson: field names are the JSON keys).
 */
public class ConferenceSession implements Serializable {
    private List<Member> listMembers;

    public List<Member> getListMembers() {
        return listMembers;
    }
}
