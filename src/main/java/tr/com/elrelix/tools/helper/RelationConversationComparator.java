/*
 * Sorts conversations by ascending create time, and puts missing times and a null left operand
 * first.
 */
package tr.com.elrelix.tools.helper;

import java.util.Comparator;

import tr.com.elrelix.etkinlik.model.RelationConversation;

public class RelationConversationComparator implements Comparator<RelationConversation> {
    public RelationConversationComparator() {
    }

    @Override
    public int compare(RelationConversation lhs, RelationConversation rhs) {
        // Missing create times sort first. Two missing times compare equal.
        if (rhs.getCreateTime() == null)
            return (lhs == null || lhs.getCreateTime() == null) ? 0 : 1;

        // This is reached only when rhs has a time, so a timeless or null lhs comes before it.
        if (lhs == null || lhs.getCreateTime() == null)
            return -1;

        return lhs.getCreateTime().compareTo(rhs.getCreateTime());
    }
}
