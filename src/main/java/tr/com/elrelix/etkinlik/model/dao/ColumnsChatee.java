/*
 * Keeps the CHATEE table's column definitions in one shared object: the private instance is
 * created first, then each static field is built by a factory call on it in declaration order, and
 * the overridden lookups read from that same instance. Its foreign keys reach the user and
 * agent-group column classes, so loading this class initializes them too. CHAT_SESSION_ID is a
 * plain string column of size 100, not a foreign key, so initializing this class does not load
 * ColumnsChatSession.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;

public class ColumnsChatee extends ColumnsBase implements Serializable
{
	public static final String TABLE_NAME = "CHATEE";
	/**
	 * Must precede the column fields below; any field created before it would call the factory on
	 * null during class initialization.
	 */
	private static final ColumnsChatee instance = new ColumnsChatee();

	
	/**
	 * Character column with size argument 36, the same shape as the ID columns of the other tables
	 * here. The client, agent and last-entry foreign keys of ColumnsChatSession pass this field.
	 */
	public static final ColumnDefinition ID = instance.createColumn( "ID", Character.class, 36F, false, true);

	// Agent Id
	public static final ForeignKeyColumnDefinition AGENT_ID = 
			instance.createForeignKeyColumn( "AGENT_ID", ColumnsKullanici.ID, true, false);
	
	// En son secilen agent grubu
	public static final ForeignKeyColumnDefinition LAST_GROUP_ID = 
			instance.createForeignKeyColumn( "LAST_GROUP_ID", ColumnsLookupAgentGroup.ID, false, false);
	
	/**
	 * String column of size 50 with flags true, false, the same arguments that NICK_NAME, LOCATE
	 * and CACHE_PHONE_NUMBER use below.
	 */
	public static final ColumnDefinition TOKEN = instance.createColumn( "TOKEN", String.class, 50F, true, false);
	
	// Takma isim
	public static final ColumnDefinition NICK_NAME = instance.createColumn( "NICK_NAME", String.class, 50F, true, false);
	
	// Konum
	public static final ColumnDefinition LOCATE = instance.createColumn( "LOCATE", String.class, 50F, true, false);
	
	// Cagriyi baslatan telefon numarasi
	public static final ColumnDefinition CACHE_PHONE_NUMBER = instance.createColumn( "CACHE_PHONE_NUMBER", String.class, 50F, true, false);

	/**
	 * The audit columns down to TOMBSTONE repeat ColumnsChatSession's set with the same sizes and
	 * flags; the two columns after them pass true, true instead.
	 */
	public static final ColumnDefinition CREATE_TIME = instance.createColumn( "CREATE_TIME", Timestamp.class, false, true);	
	
	/**
	 * The audit user columns refer to the user table's ID, as ColumnsBase's do.
	 */
	public static final ColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn( "CREATE_USER_ID", ColumnsKullanici.ID, false, true);	
	
	public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn( "CREATE_SESSION_ID", String.class, 100F, false, true);	
	
	public static final ColumnDefinition UPDATE_TIME = instance.createColumn( "UPDATE_TIME", Timestamp.class, false, true);	
	
	public static final ColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn( "UPDATE_USER_ID", ColumnsKullanici.ID, false, true);	
	
	public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn( "UPDATE_SESSION_ID", String.class, 100F, false, true);	
	
	public static final ColumnDefinition DELETE_TIME = instance.createColumn( "DELETE_TIME", Timestamp.class, false, true);	
	
	public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn( "DELETE_USER_ID", ColumnsKullanici.ID, false, true);	
	
	public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn( "DELETE_SESSION_ID", String.class, 100F, false, true);	
	
	public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn( "DELETE_DEFINITION", String.class, 150F, false, true);	
	
	public static final ColumnDefinition ACTIVE = instance.createColumn( "ACTIVE", Boolean.class, 0F, false, true);	
	
	public static final ColumnDefinition TOMBSTONE = instance.createColumn( "TOMBSTONE", Boolean.class, 0F, false, true);
	
	// Chatee'nin bir "chatee_feed_group" olup olmadigi
	public static final ColumnDefinition IS_CHATEE_FEED_GROUP = instance.createColumn( "IS_CHATEE_FEED_GROUP", Boolean.class, 0F, true, true);
	
	// Iliskili chat session identifier
	public static final ColumnDefinition CHAT_SESSION_ID = instance.createColumn( "CHAT_SESSION_ID", String.class, 100F, true, true);
	
	/**
	 * Only access point to the shared column set, since the constructor is private.
	 */
	public static ColumnsChatee getInstance()
	{
		return instance;
	}
	
	private ColumnsChatee()
	{
	}

	@Override
	public ColumnDefinition getColumnDefinition( String definition )
	{
		// Delegates to the static instance, the same object as this; an unknown string is passed
		// unchecked to instance.get.
		return instance.get(definition);
	}

	@Override
	public Collection<ColumnDefinition> getColumns()
	{
		// Returns instance.values() as given, without copying or filtering here.
		return instance.values();
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
}
