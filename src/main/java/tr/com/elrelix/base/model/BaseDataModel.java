/*
 * Base record type holding an id, a definition text, a selection flag, active and tombstone flags,
 * and create, update and delete audit data, each made of a user object, a session id and a
 * timestamp, with an extra definition text for delete. Column-driven code reads and writes these
 * fields by column name through getValueOf and setValueOf. Both look the name up through the
 * ColumnsBase singleton, then pick the field by comparing hash codes with the ColumnsBase
 * constants. The three user id columns are not stored as strings: they are read from and written
 * into user objects, which the foreign-object methods can also swap whole. The Model and User type
 * arguments are read back by reflection so that new instances of either can be created.
 */
package tr.com.elrelix.base.model;

import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;

public abstract class BaseDataModel<Model extends BaseDataModel, User extends BaseDataModel> extends BaseModel {
    /**
     * Identity of the record; hashCode below mixes it with the class name, so changing it changes
     * the hash.
     */
    private String id;

    private boolean selected = false;

    public Boolean getSelected() {
        return selected;
    }

    /**
     * The field is a primitive boolean, so passing null here throws NullPointerException while
     * unboxing.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * A standard user may only see records that are active and not tombstoned.
     *
     * @return TRUE eger standart kullanici gorebilir FALSE eger standart kullanici gorememeli
     */
    public Boolean getStandartKullaniciGorebilir() {
        // Both flags are Boolean; a null flag counts as not set.
        return !Boolean.TRUE.equals(tombstone) && Boolean.TRUE.equals(active);
    }

    /**
     * Creates an instance of the class given by getModelClass through its no-argument constructor.
     * If the class cannot be instantiated or the constructor is not accessible, the stack trace is
     * printed and null is returned instead of an exception.
     */
    public Model newInstance() {
        try {
            return (Model) getModelClass().newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gives a fresh Model with only its id set; every other field keeps its default.
     */
    public Model newInstance(String id) {
        Model model = newInstance();
        model.setId(id);
        return model;
    }


    // COLUMNS
    private String definition;

    //-------------------------------------------------------------------------
    //CREATE
    private User createUser;
    /**
     * The create user is held as an object, and its id is what the CREATE_USER_ID column reads and
     * writes; the same pattern repeats for update and delete.
     */
    private String createSessionId;
    private Timestamp createTime;

    // UPDATE
    private User updateUser;
    private String updateSessionId;
    private Timestamp updateTime;

    //-------------------------------------------------------------------------
    // DELETE
    private User deleteUser;
    private String deleteSessionId;
    private Timestamp deleteTime;
    private String deleteDefinition;

    /**
     * These are nullable wrappers, so either flag may be unset, and setValueOf stores whatever
     * Boolean it gets, null included.
     */
    private Boolean active;     // aktif kayit
    private Boolean tombstone;  // silinmis-pasif kayit

    @Override
    public Object getValueOf(String columnName) {
        // When the lookup yields no definition, the method falls through to return null, the same
        // result as for an unknown column.
        ColumnDefinition columnDefinition = ColumnsBase.getInstance().getColumnDefinition(columnName);
        if (columnDefinition != null) {
            // Note: hashcode() is implemented
            final int columnDefinitionHash = columnDefinition.hashCode();
            if (columnDefinitionHash == ColumnsBase.ID.hashCode())
                return id;
            if (columnDefinitionHash == ColumnsBase.DEFINITION.hashCode())
                return definition;

            // The user id columns are derived from the user objects, so they read as null while no
            // user object is attached.
            if (columnDefinitionHash == ColumnsBase.CREATE_USER_ID.hashCode())
                return getCreateUserId();
            if (columnDefinitionHash == ColumnsBase.CREATE_SESSION_ID.hashCode())
                return createSessionId;
            if (columnDefinitionHash == ColumnsBase.CREATE_TIME.hashCode())
                return createTime;

            if (columnDefinitionHash == ColumnsBase.UPDATE_USER_ID.hashCode())
                return getUpdateUserId();
            if (columnDefinitionHash == ColumnsBase.UPDATE_SESSION_ID.hashCode())
                return updateSessionId;
            if (columnDefinitionHash == ColumnsBase.UPDATE_TIME.hashCode())
                return updateTime;

            if (columnDefinitionHash == ColumnsBase.DELETE_USER_ID.hashCode())
                return getDeleteUserId();
            if (columnDefinitionHash == ColumnsBase.DELETE_SESSION_ID.hashCode())
                return deleteSessionId;
            if (columnDefinitionHash == ColumnsBase.DELETE_TIME.hashCode())
                return deleteTime;
            if (columnDefinitionHash == ColumnsBase.DELETE_DEFINITION.hashCode())
                return deleteDefinition;

            if (columnDefinitionHash == ColumnsBase.ACTIVE.hashCode())
                return active;
            if (columnDefinitionHash == ColumnsBase.TOMBSTONE.hashCode())
                return tombstone;
        }
        return null;
    }

    /**
     * Uses the same name-hash matching as getValueOf, and an unmatched column is ignored. Values
     * are cast, so a wrong type throws ClassCastException. The time columns go through
     * convertIfNeeded and also accept a String.
     */
    @Override
    public void setValueOf(String columnName, Object value) {
        ColumnDefinition columnDefinition = ColumnsBase.getInstance().getColumnDefinition(columnName);
        if (columnDefinition != null) {
            // Note: hashcode() is implemented
            final int columnDefinitionHash = columnDefinition.hashCode();
            // Only the first matching branch runs. The user id branches go through setCreateUserId
            // and its siblings, which create a user object when none is attached yet.
            if (columnDefinitionHash == ColumnsBase.ID.hashCode())
                setId((String) value);
            else if (columnDefinitionHash == ColumnsBase.DEFINITION.hashCode())
                setDefinition((String) value);

            else if (columnDefinitionHash == ColumnsBase.CREATE_USER_ID.hashCode())
                setCreateUserId((String) value);
            else if (columnDefinitionHash == ColumnsBase.CREATE_SESSION_ID.hashCode())
                setCreateSessionId((String) value);
            else if (columnDefinitionHash == ColumnsBase.CREATE_TIME.hashCode())
                setCreateTime(convertIfNeeded(value));

            else if (columnDefinitionHash == ColumnsBase.UPDATE_USER_ID.hashCode())
                setUpdateUserId((String) value);
            else if (columnDefinitionHash == ColumnsBase.UPDATE_SESSION_ID.hashCode())
                setUpdateSessionId((String) value);
            else if (columnDefinitionHash == ColumnsBase.UPDATE_TIME.hashCode())
                setUpdateTime(convertIfNeeded(value));

            else if (columnDefinitionHash == ColumnsBase.DELETE_USER_ID.hashCode())
                setDeleteUserId((String) value);
            else if (columnDefinitionHash == ColumnsBase.DELETE_SESSION_ID.hashCode())
                setDeleteSessionId((String) value);
            else if (columnDefinitionHash == ColumnsBase.DELETE_TIME.hashCode())
                setDeleteTime(convertIfNeeded(value));
            else if (columnDefinitionHash == ColumnsBase.DELETE_DEFINITION.hashCode())
                setDeleteDefinition((String) value);

            else if (columnDefinitionHash == ColumnsBase.ACTIVE.hashCode())
                setActive((Boolean) value);
            else if (columnDefinitionHash == ColumnsBase.TOMBSTONE.hashCode())
                setTombstone((Boolean) value);
        }
    }

    /**
     * Converts String type of Timestamp to Timestamp type
     */
    protected Timestamp convertIfNeeded(Object value) {
        // Null and Timestamp values pass through unchanged, because casting null is allowed.
        if (value == null || value instanceof Timestamp) {
            return (Timestamp) value;
        }
        if (value instanceof String) {
            // Timestamp.valueOf needs the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
            // IllegalArgumentException for any other text, including a date with no time part.
            return Timestamp.valueOf((String) value);
        }
        // Any other type, such as java.util.Date or Long, is rejected, and the message names the
        // value and its class.
        throw new IllegalArgumentException("value: " + value + ":" + value.getClass());
    }

    /**
     * Attaches a loaded user object to one of the three audit user columns, chosen by name hash.
     * The cast to User is checked only against its erased bound, BaseDataModel. Any other column
     * goes to BaseModel, which throws RuntimeException, so a subclass that adds foreign keys must
     * override this and hand the remaining columns to super for these three to keep working.
     */
    @Override
    public void setForeignObjectOf(ForeignKeyColumnDefinition columnDefinition, BaseModel foreignValue) {
        if (ColumnsBase.CREATE_USER_ID.hashCode() == columnDefinition.hashCode()) {
            setCreateUser((User) foreignValue);
        } else if (ColumnsBase.UPDATE_USER_ID.hashCode() == columnDefinition.hashCode()) {
            setUpdateUser((User) foreignValue);
        } else if (ColumnsBase.DELETE_USER_ID.hashCode() == columnDefinition.hashCode()) {
            setDeleteUser((User) foreignValue);
        } else {
            super.setForeignObjectOf(columnDefinition, foreignValue);
        }
    }

    /**
     * Mirrors setForeignObjectOf: it returns the user object for an audit user column, which may
     * be null, and lets BaseModel throw for any other column.
     */
    @Override
    public BaseModel getForeignObjectOf(ForeignKeyColumnDefinition columnDefinition) {
        if (ColumnsBase.CREATE_USER_ID.hashCode() == columnDefinition.hashCode()) {
            return getCreateUser();
        } else if (ColumnsBase.UPDATE_USER_ID.hashCode() == columnDefinition.hashCode()) {
            return getUpdateUser();
        } else if (ColumnsBase.DELETE_USER_ID.hashCode() == columnDefinition.hashCode()) {
            return getDeleteUser();
        } else {
            return super.getForeignObjectOf(columnDefinition);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    /**
     * Reads the id through the user object and gives null when no create user is attached.
     */
    public String getCreateUserId() {
        if (createUser != null)
            return createUser.getId();
        return null;
    }

    /**
     * If a user object is already attached, its id is overwritten in place, which also changes
     * that object for anything else holding it. Otherwise a new User is made reflectively from
     * getUserClass and given the id, even when the id is null. A reflection failure prints the
     * stack trace and leaves createUser null.
     */
    public void setCreateUserId(String createUserId) {
        if (createUser != null) {
            createUser.setId(createUserId);
        } else {
            try {
                User createUser = (User) getUserClass().newInstance();
                createUser.setId(createUserId);
                setCreateUser(createUser);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public User getCreateUser() {
        return createUser;
    }

    public void setCreateUser(User createUser) {
        this.createUser = createUser;
    }

    public String getCreateSessionId() {
        return createSessionId;
    }

    public void setCreateSessionId(String createSessionId) {
        this.createSessionId = createSessionId;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public String getUpdateUserId() {
        if (updateUser != null)
            return updateUser.getId();
        return null;
    }

    /**
     * Uses the same overwrite-or-create logic as setCreateUserId, applied to the update user.
     */
    public void setUpdateUserId(String updateUserId) {
        if (updateUser != null) {
            updateUser.setId(updateUserId);
        } else {
            try {
                User updateUser = (User) getUserClass().newInstance();
                updateUser.setId(updateUserId);
                setUpdateUser(updateUser);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public User getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(User updateUser) {
        this.updateUser = updateUser;
    }

    public String getUpdateSessionId() {
        return updateSessionId;
    }

    public void setUpdateSessionId(String updateSessionId) {
        this.updateSessionId = updateSessionId;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public String getDeleteUserId() {
        if (deleteUser != null)
            return deleteUser.getId();
        return null;
    }

    /**
     * Uses the same overwrite-or-create logic again, for the delete user.
     */
    public void setDeleteUserId(String deleteUserId) {
        if (deleteUser != null) {
            deleteUser.setId(deleteUserId);
        } else {
            try {
                User deletedUser = (User) getUserClass().newInstance();
                deletedUser.setId(deleteUserId);
                setDeleteUser(deletedUser);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    public User getDeleteUser() {
        return deleteUser;
    }

    public void setDeleteUser(User deleteUser) {
        this.deleteUser = deleteUser;
    }

    public String getDeleteSessionId() {
        return deleteSessionId;
    }

    public void setDeleteSessionId(String deleteSessionId) {
        this.deleteSessionId = deleteSessionId;
    }

    public Timestamp getDeleteTime() {
        return deleteTime;
    }

    public void setDeleteTime(Timestamp deleteTime) {
        this.deleteTime = deleteTime;
    }

    public String getDeleteDefinition() {
        return deleteDefinition;
    }

    public void setDeleteDefinition(String deleteDefinition) {
        this.deleteDefinition = deleteDefinition;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getTombstone() {
        return tombstone;
    }

    public void setTombstone(Boolean tombstone) {
        this.tombstone = tombstone;
    }

    /**
     * Reads the first type argument from the runtime class's direct generic superclass, so the
     * concrete class must extend BaseDataModel directly with real type arguments, as in class X
     * extends BaseDataModel<X, U>. If the superclass is raw, the ParameterizedType cast throws
     * ClassCastException. A subclass of such a class has a different direct superclass, so the
     * lookup would read that one instead.
     */
    public Class<Model> getModelClass() {
        return (Class<Model>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * Reads the second type argument the same way; this is the class that setCreateUserId and its
     * siblings instantiate.
     */
    public Class<User> getUserClass() {
        return (Class<User>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[1];
    }

    /**
     * Computes 31 times the hash of the canonical class name plus the hash of the id, using 0 for
     * a null id. Two instances of the same class with equal ids therefore hash alike.
     */
    @Override
    public int hashCode() {
        String id = getId();
        return 31 * getClass().getCanonicalName().hashCode() + (id != null ? id.hashCode() : 0);
    }
}
