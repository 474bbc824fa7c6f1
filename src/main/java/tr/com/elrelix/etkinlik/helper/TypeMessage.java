package tr.com.elrelix.etkinlik.helper;

/**
 * Application internal supported message styles
 */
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
	Location,
	Link,
	Deleted,
	Celebration
}
