/*
 * Defines the mime-type strings for application events as string constants. Each nested class
 * declares its own PREFIX built from the enclosing one, so every value is the root prefix plus
 * each level's segment. For example, Group.Chatee.AdminRole.add is
 * application/vnd.alchemy.group-chatee-admin-role-add.
 */
package tr.com.elrelix.etkinlik.helper;

/**
 * Supported mime types constants
 */
public final class MimeTypes {
	
	/**
	 * The private constructor stops instances of the outer holder class from being created.
	 */
	private MimeTypes() {
	}
	
	public static final String PREFIX = "application/vnd.alchemy.";
	
	public final class Chatee {
		/**
		 * A nested PREFIX field hides the outer one, so inner levels must name the enclosing class
		 * explicitly, as Chatee.PREFIX does in Photo and Status.
		 */
		public static final String PREFIX = MimeTypes.PREFIX + "chatee-";
		
		public static final String add = PREFIX + "add";
		public static final String welcome = PREFIX + "welcome";	
		public static final String change_nickname = PREFIX + "nickname-change";	
		public static final String change_phone_number = PREFIX + "phone-number-change";	
		public static final String comeback = PREFIX + "comeback";	
		public static final String delete_account = PREFIX + "delete-account";	
		
		public final class Photo {
			public static final String PREFIX = Chatee.PREFIX + "photo-";
			/**
			 * The set value is a leading part of the set-change value, so a startsWith test on the
			 * photo-set value also matches photo-set-change. Only exact equality keeps them apart.
			 */
			public static final String change = PREFIX + "set-change";
			public static final String set = PREFIX + "set";
			public static final String remove = PREFIX + "remove";
		}
		
		public final class Status {
			public static final String PREFIX = Chatee.PREFIX + "status-";
			public static final String change = PREFIX + "set-change"; 
			public static final String set = PREFIX + "set"; 
			public static final String remove = PREFIX + "remove";
		}
	}
	
	public final class Feed {
		public static final String PREFIX = MimeTypes.PREFIX + "feed-";
		
		public static final String create = PREFIX + "create";
		public static final String suspend = PREFIX + "suspend";
		public static final String remove = PREFIX + "remove";
		
		public final class Photo {
			public static final String PREFIX = Feed.PREFIX + "photo-";
			public static final String change = PREFIX + "set-change";
			public static final String set = PREFIX + "set";
			public static final String remove = PREFIX + "remove";
		}
		
		public final class Name {
			public static final String PREFIX = Feed.PREFIX + "name-";
			public static final String change = PREFIX + "change";
		}
		
		public final class LongDefinition {
			/**
			 * The LongDefinition segment is definition-, not long-definition-, which gives values
			 * such as application/vnd.alchemy.feed-definition-set.
			 */
			public static final String PREFIX = Feed.PREFIX + "definition-";
			public static final String change = PREFIX + "set-change";
			public static final String set = PREFIX + "set";
			public static final String remove = PREFIX + "remove";
		}
	}
	
	public final class VideoConf {
		public static final String PREFIX = MimeTypes.PREFIX + "videoconf-";
		
		public static final String create = PREFIX + "create";
	}
	
	public final class Call {
		/**
		 * Call defines only its prefix, with no complete values under it.
		 */
		public static final String PREFIX = MimeTypes.PREFIX + "call-";
	}
	
	public final class Delete {
		/**
		 * This prefix is a full literal rather than being built from MimeTypes.PREFIX, though it
		 * begins with the same root text. Changing the root would not change it.
		 */
		public static final String PREFIX = "application/vnd.alchemy.deleted-message";
	}
	
	public final class Group {
		public static final String PREFIX = MimeTypes.PREFIX + "group-";
		
		public static final String create = PREFIX + "create";
		public static final String remove = PREFIX + "remove";
		
		public final class Photo {
			public static final String PREFIX = Group.PREFIX + "photo-";
			public static final String change = PREFIX + "set-change";
			public static final String set = PREFIX + "set";
			public static final String remove = PREFIX + "remove";
		}
		
		public final class Name {
			public static final String PREFIX = Group.PREFIX + "name-";
			public static final String change = PREFIX + "change";
		}
		
		public final class LongDefinition {
			public static final String PREFIX = Group.PREFIX + "definition-";
			public static final String change = PREFIX + "set-change";
			public static final String set = PREFIX + "set";
			public static final String remove = PREFIX + "remove";
		}
		/**
		 * Inside Group, this Chatee hides the top-level Chatee class. As a result, Chatee.PREFIX
		 * in AdminRole means the group-chatee- prefix, not the top-level chatee- one.
		 */
		public final class Chatee {
			public static final String PREFIX = Group.PREFIX + "chatee-";
			public static final String add = PREFIX + "add";
			public static final String remove = PREFIX + "remove";
			
			public final class AdminRole {
				public static final String PREFIX = Chatee.PREFIX + "admin-role-";
				public static final String add = PREFIX + "add";
				public static final String remove = PREFIX + "remove";
			}
		}
		
	}
}
