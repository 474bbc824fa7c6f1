package tr.com.elrelix.dal.contacts;

/**
 * Wire form of a contact for contact-sync: the field names are the JSON keys.
 * n: name (escaped), s: surname (escaped), p: phone number, t: deleted/old number.
 */
public class HelperPhoneContact {

    private String n;
    private String s;
    private String p;
    private boolean t;

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public void setS(String s) {
        this.s = s;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }

    public void setT(boolean t) {
        this.t = t;
    }
}
