/*
 * Plain enum of twelve message kinds; ordinals follow declaration order, None being 0.
 */
package tr.com.elrelix.telnet.client.helper;

public enum TypeMessage {
    None,
    Phone,
    Person,
    Photo,
    Video,
    Announcement,
    Watch,
    Clock,
    Tick_Mark,
    Audio,
    Attachment,
    Location;
}
