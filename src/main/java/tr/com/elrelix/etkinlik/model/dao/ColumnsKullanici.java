/*
 * Builds the KULLANICI table's column definitions on one shared, privately constructed instance.
 * Each static field is created through that instance in declaration order and read back by the
 * overridden lookups. Its audit user columns point back to this class's own ID, so its
 * initializers reference no other column class.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;

/**
 * Column metadata for the KULLANICI table. ColumnsChatee.AGENT_ID and the audit user columns of the
 * other tables reference its ID.
 */
public class ColumnsKullanici extends ColumnsBase implements Serializable
{
	public static final String TABLE_NAME = "KULLANICI";
	/**
	 * Declared before the columns because their initializers call methods on it in textual order.
	 */
	private static final ColumnsKullanici instance = new ColumnsKullanici();

	
	/**
	 * Must stay above CREATE_USER_ID and the other audit user columns. They read
	 * ColumnsKullanici.ID while this class is still initializing, and a later declaration would
	 * hand them null.
	 */
	public static final ColumnDefinition ID = instance.createColumn( "ID", Character.class, 36F, false, true);

	public static final ColumnDefinition USERNAME = instance.createColumn( "USERNAME", String.class, 100F, false, true);	

	public static final ColumnDefinition PASSWORD_HASH = instance.createColumn( "PASSWORD_HASH", String.class, 100F, false, true);	
	
	public static final ColumnDefinition CREATE_TIME = instance.createColumn( "CREATE_TIME", Timestamp.class, false, true);	
	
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
	
	/**
	 * Sole way to reach the column set; the private constructor below blocks other instances.
	 */
	public static ColumnsKullanici getInstance()
	{
		return instance;
	}
	
	private ColumnsKullanici()
	{
	}

	@Override
	public ColumnDefinition getColumnDefinition( String definition )
	{
		// Uses the static instance, which is this object; the argument reaches instance.get
		// without any check.
		return instance.get(definition);
	}

	@Override
	public Collection<ColumnDefinition> getColumns()
	{
		// Hands back instance.values() directly.
		return instance.values();
	}

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}	
}
