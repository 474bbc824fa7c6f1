package tr.com.elrelix.tools.helper;

import java.util.Comparator;

import tr.com.elrelix.etkinlik.model.RelationConversation;

public class RelationConversationComparator implements Comparator<RelationConversation> {
    public RelationConversationComparator() {
    }

    @Override
    public int compare(RelationConversation lhs, RelationConversation rhs) {
        // Missing create times sort first. Because rhs is checked first, two missing times give 1.
        if (rhs.getCreateTime() == null)
            return 1;

        if (lhs == null || lhs.getCreateTime() == null)
            return -1;

        return lhs.getCreateTime().compareTo(rhs.getCreateTime());
    }
}
