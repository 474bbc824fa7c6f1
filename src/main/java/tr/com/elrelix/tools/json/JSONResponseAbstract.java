package tr.com.elrelix.tools.json;

/**
 * Server reply: "type" names the result ("ChatSession", "List<Chatee>" ...). Each subclass declares
 * its own "result" field; a second one here would clash in Gson.
 */
public abstract class JSONResponseAbstract<T> {

	private String type;

	public String getType() {
		return type;
	}

	public abstract T getResult();

	public abstract void setResult(T result);
}
