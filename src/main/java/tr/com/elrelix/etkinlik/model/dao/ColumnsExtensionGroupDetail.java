/*
 * Describes the E_GROUP_DETAIL table's columns through one shared object, built the same way as
 * the other column classes: a private instance first, then static fields created on it in
 * declaration order and read back by the overridden lookups. Its details differ from theirs. ID is
 * marked as primary key, the session audit columns are Character columns of size 36, and many
 * fields use the shorter factory overloads without the two flag arguments. The class does not
 * itself declare Serializable, unlike the other column classes here.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.base.model.ForeignKeyColumnDefinition;

public class ColumnsExtensionGroupDetail extends ColumnsBase
{
	public static final String TABLE_NAME = "E_GROUP_DETAIL";
	private static final ColumnsExtensionGroupDetail instance = new ColumnsExtensionGroupDetail();

	/**
	 * setPrimaryKey is chained onto the new column, and its result is what ID holds, so that call
	 * must return a ColumnDefinition. None of the other classes here call it on their ID.
	 */
	public static final ColumnDefinition ID = instance.createColumn( "ID", Character.class, 36F, false, true)
			.setPrimaryKey();

	public static final ForeignKeyColumnDefinition L_CHAT_GROUP_ID = instance.createForeignKeyColumn("L_CHAT_GROUP_ID",ColumnsLookupChatGroup.ID);
	
	public static final ForeignKeyColumnDefinition L_MENU_CATEGORY_ID = instance.createForeignKeyColumn( "L_MENU_CATEGORY_ID", ColumnsLookupMenuCategory.ID );
	
	public static final ColumnDefinition URL = instance.createColumn( "URL", String.class, 255F);

	public static final ColumnDefinition TITLE = instance.createColumn( "TITLE", String.class, 150F);
	
	public static final ColumnDefinition MIME_TYPE = instance.createColumn( "MIME_TYPE", String.class, 50F);
	
	public static final ColumnDefinition ORDER_INDEX = instance.createColumn( "ORDER_INDEX", Integer.class);
	
	public static final ColumnDefinition DEFINITION = instance.createColumn( "DEFINITION", String.class, 150F);
	
	/**
	 * The create and update user columns keep the ForeignKeyColumnDefinition type, while
	 * DELETE_USER_ID below is declared as a plain ColumnDefinition.
	 */
	public static final ForeignKeyColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn( "CREATE_USER_ID", ColumnsKullanici.ID );
	
	/**
	 * Only CREATE_SESSION_ID and CREATE_TIME pass explicit false, false flags; their update and
	 * delete counterparts use the overloads without flags.
	 */
	public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn( "CREATE_SESSION_ID", Character.class, 36F, false, false);	
	
	public static final ColumnDefinition CREATE_TIME = instance.createColumn( "CREATE_TIME", Timestamp.class, false, false);	
	
	public static final ForeignKeyColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn( "UPDATE_USER_ID", ColumnsKullanici.ID );	
	
	public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn( "UPDATE_SESSION_ID", Character.class, 36F);	
	
	public static final ColumnDefinition UPDATE_TIME = instance.createColumn( "UPDATE_TIME", Timestamp.class );	
	
	public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn( "DELETE_USER_ID", ColumnsKullanici.ID );	
	
	public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn( "DELETE_SESSION_ID", Character.class, 36F );	
	
	public static final ColumnDefinition DELETE_TIME = instance.createColumn( "DELETE_TIME", Timestamp.class );		
	
	public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn( "DELETE_DEFINITION", String.class, 150F);	
	
	/**
	 * ACTIVE and TOMBSTONE use the two-argument overload here, whereas the other tables pass size
	 * 0 with false, true.
	 */
	public static final ColumnDefinition ACTIVE = instance.createColumn( "ACTIVE", Boolean.class );	
	
	public static final ColumnDefinition TOMBSTONE = instance.createColumn( "TOMBSTONE", Boolean.class );
	
	// Sadece "üyeler" icin kullanilir
	public static final ColumnDefinition IS_MEMBER_ONLY = instance.createColumn( "IS_MEMBER_ONLY", Boolean.class );
	
	public static ColumnsExtensionGroupDetail getInstance()
	{
		return instance;
	}
	
	private ColumnsExtensionGroupDetail()
	{
	}

	@Override
	public ColumnDefinition getColumnDefinition( String definition )
	{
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
