/*
 * Provides the L_AGENT_GROUP table's column definitions on one shared instance, built on the
 * ColumnsBaseLookup base rather than ColumnsBase, with fields created in declaration order and
 * read by the overridden lookups. ColumnsChatee.LAST_GROUP_ID and
 * ColumnsChatSession.L_AGENT_GROUP_ID pass its ID, so this class is initialized whenever either of
 * those classes is. Its own audit columns pull in ColumnsKullanici.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBaseLookup;

public class ColumnsLookupAgentGroup extends ColumnsBaseLookup implements Serializable
{
	public static final String TABLE_NAME = "L_AGENT_GROUP";
	/**
	 * Must come before the column fields, whose initializers call createColumn on it in textual
	 * order.
	 */
	private static final ColumnsLookupAgentGroup instance = new ColumnsLookupAgentGroup();

	public static final ColumnDefinition ID = instance.createColumn( "ID", Character.class, 36F, false, true);

	/**
	 * PNAME takes false, true like the audit columns, while PVALUE passes true, false, as
	 * ColumnsChatee's TOKEN and NICK_NAME do.
	 */
	public static final ColumnDefinition PNAME = instance.createColumn( "PNAME", String.class, 50F, false, true);	
	
	public static final ColumnDefinition PVALUE = instance.createColumn( "PVALUE", String.class, 50F, true, false);	

	/**
	 * The audit block through TOMBSTONE matches those of ColumnsChatSession and ColumnsChatee in
	 * names, sizes and flags.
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
	
	public static ColumnsLookupAgentGroup getInstance()
	{
		return instance;
	}
	
	private ColumnsLookupAgentGroup()
	{
	}

	@Override
	public ColumnDefinition getColumnDefinition( String definition )
	{
		// Looks up through the static instance, the same object as this, passing the string on
		// unchecked.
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
