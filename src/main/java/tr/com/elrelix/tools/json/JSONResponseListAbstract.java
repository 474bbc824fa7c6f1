package tr.com.elrelix.tools.json;

import java.util.List;

/**
 * Server reply whose result is a list; see JSONResponseAbstract.
 */
public abstract class JSONResponseListAbstract<T> extends JSONResponseAbstract<List<T>> {
}
