/*
 * Holds the column definitions of the CHAT_SESSION table in a single shared object: each public
 * static field comes from a factory call on the private instance, and Java runs these initializers
 * top to bottom. The overridden lookups read back through that same instance. The foreign-key
 * fields pass the ID fields of the chatee, agent-group, chat-group and user column classes, so
 * first use of this class also initializes those classes.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;

public class ColumnsChatSession extends ColumnsBase implements Serializable
{
	public static final String TABLE_NAME = "CHAT_SESSION";
	/**
	 * Must stay above every column field. Initializers run in textual order, so a column declared
	 * earlier would call createColumn on a null instance, and class initialization would fail with
	 * a NullPointerException.
	 */
	private static final ColumnsChatSession instance = new ColumnsChatSession();

	
	public static final ColumnDefinition ID = instance.createColumn( "ID",Character.class, 36F, false, true);

	
	/**
	 * Declared as ColumnDefinition, like every foreign-key field in this class, so callers see
	 * only the base type here; ColumnsChatee keeps the ForeignKeyColumnDefinition type for the
	 * same factory's result.
	 */
	public static final ColumnDefinition CHATEE_CLIENT_ID = instance.createForeignKeyColumn( "CHATEE_CLIENT_ID", ColumnsChatee.ID);
	
	public static final ColumnDefinition CHATEE_AGENT_ID = instance.createForeignKeyColumn( "CHATEE_AGENT_ID", ColumnsChatee.ID);
	
	public static final ColumnDefinition L_AGENT_GROUP_ID = instance.createForeignKeyColumn( "L_AGENT_GROUP_ID", ColumnsLookupAgentGroup.ID);
	
	public static final ColumnDefinition L_CHAT_GROUP_ID = instance.createForeignKeyColumn( "L_CHAT_GROUP_ID", ColumnsLookupChatGroup.ID);
	
	// Client veya Agent olabilir. Chat ekranindaki son islemi yapan
	public static final ColumnDefinition LAST_ENTRY_CHATEE_ID = instance.createForeignKeyColumn( "LAST_ENTRY_CHATEE_ID", ColumnsChatee.ID);
	// Son mesajin ozeti
	public static final ColumnDefinition LAST_ENTRY = instance.createColumn( "LAST_ENTRY", String.class);
	
	// Son mesajdaki icerigin MIME Type'i
	public static final ColumnDefinition LAST_ENTRY_FILE_MIME_TYPE = instance.createColumn( "LAST_ENTRY_FILE_MIME_TYPE", String.class, 100F);
	
	public static final ColumnDefinition LAST_ENTRY_TIME = instance.createColumn( "LAST_ENTRY_TIME", Timestamp.class);
	
	// Session kapatma istegi gonderilmis mi
	public static final ColumnDefinition CLOSE_REQUEST_FLAG = instance.createColumn( "CLOSE_REQUEST_FLAG", Boolean.class);
	
	
	
	
	

	/**
	 * From here through TOMBSTONE, each audit column passes false then true to the factory, the
	 * same pattern that ColumnsChatee, ColumnsKullanici and ColumnsLookupAgentGroup follow.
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
	
	// Okunmamis yeni mesaj sayisi
	public static final ColumnDefinition NEW_MESSAGE_COUNT = instance.createColumn( "NEW_MESSAGE_COUNT", Integer.class, 0F, true, true);
	
	public static ColumnsChatSession getInstance()
	{
		return instance;
	}
	
	/**
	 * Private and empty, so the static field above creates the only object, and all setup happens
	 * in the field initializers.
	 */
	private ColumnsChatSession()
	{
	}

	@Override
	public ColumnDefinition getColumnDefinition( String definition )
	{
		// Reads through the static instance, which is this same object. Nothing is checked here,
		// so an unknown string gets whatever instance.get gives for a missing key.
		return instance.get(definition);
	}

	@Override
	public Collection<ColumnDefinition> getColumns()
	{
		return instance.values();
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
}
