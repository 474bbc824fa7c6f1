/*
 * Steps a cursor over a JSONArray of JSONObjects, like a database result set: next() moves forward
 * and loads the current object, and get, opt and keys read fields from that object.
 */
package tr.com.elrelix.tools.json;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONResultSet {

	private int currentIndex = -1;
	private JSONObject next;
	private JSONArray jsonArray;
	
    JSONResultSet(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    public boolean next() {

        // Looks one past currentIndex, and the index advances only when an object exists there, so
        // the first call loads element 0.
        next = (JSONObject) jsonArray.opt(currentIndex + 1);
        if (next != null) {
            currentIndex++;
            return true;
        }
        return false;
    }

    public Object get(String string) throws JSONException {
        return next.get(string);
    }

    public Object opt(String string) {
        return next.opt(string);
    }

    public Iterator keys() {
        return next.keys();
    }
    
    @Override
    public String toString() {
    	return "JSONResultSet{" + jsonArray + "}";	
    }

    public void beforeFirst() {
        currentIndex = -1;
    }
    public void first() {
        currentIndex = 0;
        next = (JSONObject) jsonArray.opt(0);
    }
}
