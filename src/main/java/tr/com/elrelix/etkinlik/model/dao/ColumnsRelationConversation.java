/*
 * Describes the columns of the R_CONVERSATION table, which links a chat session, a chatee and a
 * message, with columns for delivery and notification times, message flags and audit data. As with
 * the other column sets, a single privately constructed instance is created first, every
 * ColumnDefinition field is built through its inherited create methods while the class
 * initializes, and the lookup overrides query that instance.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;
import tr.com.elrelix.etkinlik.helper.TypeNotificationStatus;

/**
 * Implements Serializable, but all column data lives in static fields, which Java serialization
 * leaves out of an object's serialized form.
 */
public class ColumnsRelationConversation extends ColumnsBase implements Serializable {
    public static final String TABLE_NAME = "R_CONVERSATION";

    /**
     * The getter and constructor between here and the fields do not affect initialization order;
     * what matters is that this declaration precedes the first createColumn call, otherwise those
     * calls would see a null instance.
     */
    private static final ColumnsRelationConversation instance = new ColumnsRelationConversation();

    public static ColumnsRelationConversation getInstance() {
        return instance;
    }

    private ColumnsRelationConversation() {

    }

    public static final ColumnDefinition ID = instance.createColumn("ID", Character.class, 36F, false, true);
    public static final ColumnDefinition CHAT_SESSION_ID = instance.createForeignKeyColumn("CHAT_SESSION_ID", ColumnsChatSession.ID);
    public static final ColumnDefinition CHATEE_ID = instance.createForeignKeyColumn("CHATEE_ID", ColumnsChatee.ID);
    /**
     * Unlike CHAT_SESSION_ID and CHATEE_ID, this foreign key passes both boolean flags to
     * createForeignKeyColumn explicitly, each as false.
     */
    public static final ColumnDefinition MESSAGE_ID = instance.createForeignKeyColumn("MESSAGE_ID", ColumnsMessage.ID, false, false);
    public static final ColumnDefinition DELIVERY_TIME = instance.createColumn("DELIVERY_TIME", Timestamp.class);
    public static final ColumnDefinition NOTIFIED_TIME = instance.createColumn("NOTIFIED_TIME", Timestamp.class);
    public static final ColumnDefinition SESSION_TOKEN = instance.createColumn("SESSION_TOKEN", String.class, 20F);
    public static final ColumnDefinition DEFINITION = instance.createColumn("DEFINITION", String.class, 150F);
    public static final ColumnDefinition CREATE_TIME = instance.createColumn("CREATE_TIME", Timestamp.class, false, true);
    /**
     * The audit user columns refer to the user table's ID, as ColumnsBase's do.
     */
    public static final ColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn("CREATE_SESSION_ID", String.class, 100F, false, true);
    public static final ColumnDefinition UPDATE_TIME = instance.createColumn("UPDATE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn("UPDATE_SESSION_ID", String.class, 100F, false, true);
    public static final ColumnDefinition DELETE_TIME = instance.createColumn("DELETE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn("DELETE_SESSION_ID", String.class, 100F, false, true);
    public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn("DELETE_DEFINITION", String.class, 150F, false, true);
    /**
     * MESSAGE_TIME and MESSAGE_DATE are declared with String as their type, not Timestamp like the
     * time columns above, and with different size arguments.
     */
    public static final ColumnDefinition MESSAGE_TIME = instance.createColumn("MESSAGE_TIME", String.class, 100F, false, true);
    public static final ColumnDefinition MESSAGE_DATE = instance.createColumn("MESSAGE_DATE", String.class, 150F, false, true);
    public static final ColumnDefinition ACTIVE = instance.createColumn("ACTIVE", Boolean.class, 0F, false, true);
    public static final ColumnDefinition TOMBSTONE = instance.createColumn("TOMBSTONE", Boolean.class, 0F, false, true);
    /**
     * Same Boolean pattern as ACTIVE and the other flags, except the first boolean argument is
     * true here.
     */
    public static final ColumnDefinition IS_DOWNLOADED = instance.createColumn("IS_DOWNLOADED", Boolean.class, 0F, true, true);
    public static final ColumnDefinition IS_AVAILABLE = instance.createColumn("IS_AVAILABLE", Boolean.class, 0F, false, true);
    public static final ColumnDefinition TYPE_UPLOAD_ERROR = instance.createColumn("TYPE_UPLOAD_ERROR", Integer.class, false, true);
    /**
     * The Java type given for this column is TypeNotificationStatus rather than a standard wrapper
     * class such as Integer or Boolean.
     */
    public static final ColumnDefinition TYPE_NOTIFICATION_STATUS = instance.createColumn("TYPE_NOTIFICATION_STATUS", TypeNotificationStatus.class, false, true);

    /**
     * Declared with the boolean pair as true, false, the reverse of the audit columns, and it is
     * the only Integer column here besides TYPE_UPLOAD_ERROR.
     */
    public static final ColumnDefinition AUTO_INCREMENT_ID = instance.createColumn("AUTO_INCREMENT_ID", Integer.class, true, false);

    public static final ColumnDefinition IS_NOTIFIED = instance.createColumn("IS_NOTIFIED", Boolean.class, 0F, false, true);
    public static final ColumnDefinition IS_CANCELED = instance.createColumn("IS_CANCELED", Boolean.class, 0F, false, true);
    public static final ColumnDefinition IS_DELETED = instance.createColumn("IS_DELETED", Boolean.class, 0F, false, true);
    public static final ColumnDefinition IS_LINK_SHARE = instance.createColumn("IS_LINK_SHARE", Boolean.class, 0F, false, true);
    public static final ColumnDefinition IS_TOMBSTONE = instance.createColumn("IS_TOMBSTONE", Boolean.class, 0F, false, true);

    @Override
    public ColumnDefinition getColumnDefinition(String columnName) {
        // Delegates to instance, which is the only object since the constructor is private, so
        // this is the same lookup as calling get on this.
        return instance.get(columnName);
    }

    @Override
    public Collection<ColumnDefinition> getColumns() {
        return instance.values();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
}
