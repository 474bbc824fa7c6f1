package tr.com.elrelix.etkinlik.helper;

/**
 * Definition of a "link.web" message, stored as JSON: the field names are the JSON keys.
 * t: title, d: description, l: page link, i: image url, w: web domain.
 */
public class HelperWebPageLink {

	private String t;
	private String d;
	private String l;
	private String i;
	private String w;

	public void setT(String t) {
		this.t = t;
	}

	public void setD(String d) {
		this.d = d;
	}

	public String getL() {
		return l;
	}

	public void setL(String l) {
		this.l = l;
	}

	public void setI(String i) {
		this.i = i;
	}

	public void setW(String w) {
		this.w = w;
	}
}
