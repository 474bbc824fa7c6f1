/*
 * Top-level wrapper holding a list of GoogleApiJsonResults, the item type that CustomPoiAdapter
 * renders.
 */
package tr.com.elrelix.etkinlik.location;

import java.util.List;

public class GoogleApiJson {

	private List<GoogleApiJsonResults> results;

	public List<GoogleApiJsonResults> getResults() {
		return results;
	}

	public void setResults(List<GoogleApiJsonResults> results) {
		this.results = results;
	}

}
