/*
 * Describes the PERSONEL table as an eagerly created singleton whose public static fields are
 * column definitions built on it, in declaration order, when the class initializes. Callers get
 * the singleton from getInstance and look up columns through getColumnDefinition and getColumns,
 * which delegate to the inherited get and values on that one object. Beside the identity and
 * contact columns, it repeats the audit, ACTIVE and TOMBSTONE columns of the other tables. Its
 * only foreign keys are the three audit user columns, which point to ColumnsKullanici.
 */
package tr.com.elrelix.etkinlik.model.dao;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;

import tr.com.elrelix.base.model.ColumnDefinition;
import tr.com.elrelix.base.model.ColumnsBase;

public class ColumnsPersonel extends ColumnsBase implements Serializable{
    public static final String TABLE_NAME = "PERSONEL";

    /**
     * The column initializers below call methods on this field, so it must be declared before any
     * of them.
     */
    private static final ColumnsPersonel instance = new ColumnsPersonel();

    public static ColumnsPersonel getInstance() {
        return instance;
    }

    /**
     * The private constructor keeps the eager instance as the only one.
     */
    private ColumnsPersonel() {
    }

    @Override
    public ColumnDefinition getColumnDefinition(String name) {
        // Looks the name up through the inherited get on the singleton; an unknown name gets
        // whatever that method returns.
        return instance.get(name);
    }

    @Override
    public Collection<ColumnDefinition> getColumns() {
        return instance.values();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * ID passes five arguments, while most personal columns below use the three-argument overload
     * and leave the trailing flags to whatever that overload sets.
     */
    public static final ColumnDefinition ID = instance.createColumn("ID", Character.class, 36, false, true);
    public static final ColumnDefinition SICIL_NO = instance.createColumn("SICIL_NO", String.class, 10);
    public static final ColumnDefinition TC_KIMLIK_NO = instance.createColumn("TC_KIMLIK_NO", Character.class, 11);
    public static final ColumnDefinition PASAPORT_NO = instance.createColumn("PASAPORT_NO", String.class, 20);
    public static final ColumnDefinition YABANCI_KIMLIK_NO = instance.createColumn("YABANCI_KIMLIK_NO", Character.class, 11);
    public static final ColumnDefinition ADI = instance.createColumn("ADI", String.class, 50);
    public static final ColumnDefinition IKINCI_ADI = instance.createColumn("IKINCI_ADI", String.class, 50);
    public static final ColumnDefinition SOYADI = instance.createColumn("SOYADI", String.class, 50);
    public static final ColumnDefinition IKINCI_SOYADI = instance.createColumn("IKINCI_SOYADI", String.class, 50);
    public static final ColumnDefinition DOGUM_YERI = instance.createColumn("DOGUM_YERI", String.class, 50);
    /**
     * SALUTATION is the only column in this table with the flag pair true, false. It is also
     * stored as an Integer of size 1 rather than as text.
     */
    public static final ColumnDefinition SALUTATION = instance.createColumn("SALUTATION", Integer.class, 1, true, false);
    /**
     * DOGUM_TARIHI uses the Timestamp overload with no size or flags, unlike CREATE_TIME and the
     * other audit times, which pass false, true.
     */
    public static final ColumnDefinition DOGUM_TARIHI = instance.createColumn("DOGUM_TARIHI", Timestamp.class);
    public static final ColumnDefinition TELEFON_NO_IS = instance.createColumn("TELEFON_NO_IS", String.class, 25);
    public static final ColumnDefinition TELEFON_NO_CEP = instance.createColumn("TELEFON_NO_CEP", String.class, 25);
    public static final ColumnDefinition TELEFON_NO_CEP2 = instance.createColumn("TELEFON_NO_CEP2", String.class, 25);
    public static final ColumnDefinition EPOSTA_KURUMSAL = instance.createColumn("EPOSTA_KURUMSAL", String.class, 50);
    public static final ColumnDefinition EPOSTA_KISISEL = instance.createColumn("EPOSTA_KISISEL", String.class, 150);
    public static final ColumnDefinition FOTOGRAF_PATH = instance.createColumn("FOTOGRAF_PATH", String.class, 250);
    /**
     * CALISMA_DURUMU is a Boolean built with the two-argument overload, whereas ACTIVE and
     * TOMBSTONE pass 0 and both flags explicitly.
     */
    public static final ColumnDefinition CALISMA_DURUMU = instance.createColumn("CALISMA_DURUMU", Boolean.class);
    public static final ColumnDefinition CREATE_TIME = instance.createColumn("CREATE_TIME", Timestamp.class, false, true);
    /**
     * The audit user columns refer to the user table's ID, as ColumnsBase's do.
     */
    public static final ColumnDefinition CREATE_USER_ID = instance.createForeignKeyColumn("CREATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition CREATE_SESSION_ID = instance.createColumn("CREATE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition UPDATE_TIME = instance.createColumn("UPDATE_TIME", Timestamp.class, false, true);
    /**
     * Like CREATE_USER_ID, this foreign key reads ColumnsKullanici.ID, so that class is
     * initialized before these fields get their values.
     */
    public static final ColumnDefinition UPDATE_USER_ID = instance.createForeignKeyColumn("UPDATE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition UPDATE_SESSION_ID = instance.createColumn("UPDATE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition DELETE_TIME = instance.createColumn("DELETE_TIME", Timestamp.class, false, true);
    public static final ColumnDefinition DELETE_USER_ID = instance.createForeignKeyColumn("DELETE_USER_ID", ColumnsKullanici.ID, false, true);
    public static final ColumnDefinition DELETE_SESSION_ID = instance.createColumn("DELETE_SESSION_ID", String.class, 100, false, true);
    public static final ColumnDefinition DELETE_DEFINITION = instance.createColumn("DELETE_DEFINITION", String.class, 150, false, true);
    public static final ColumnDefinition ACTIVE = instance.createColumn("ACTIVE", Boolean.class, 0, false, true);
    public static final ColumnDefinition TOMBSTONE = instance.createColumn("TOMBSTONE", Boolean.class, 0, false, true);
}
