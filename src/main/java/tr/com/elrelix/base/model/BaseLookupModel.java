package tr.com.elrelix.base.model;

/**
 * Base of lookup records: a name (pname) and a value (pvalue) on top of the shared base fields.
 * Field names must not repeat those of BaseDataModel or of a subclass (Gson).
 */
public abstract class BaseLookupModel<Model extends BaseDataModel, User extends BaseDataModel> extends BaseDataModel<Model, User> {
    private String pname;
    private String pvalue;

    public BaseLookupModel() {
    }

    public BaseLookupModel(String id) {
        setId(id);
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public void setPvalue(String pvalue) {
        this.pvalue = pvalue;
    }
}
