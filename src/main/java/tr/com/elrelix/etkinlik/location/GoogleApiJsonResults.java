package tr.com.elrelix.etkinlik.location;

/**
 * One place of a Google Places search result (plain Gson: field names are the JSON keys).
 * checkIcon is not in the JSON; the list row keeps its icon visibility there.
 */
public class GoogleApiJsonResults {

	private String name;
	private String vicinity;
	private String formatted_address;
	private Geometry geometry;
	private Integer checkIcon;

	public String getName() {
		return name;
	}

	public String getVicinity() {
		return vicinity;
	}

	public String getFormatted_address() {
		return formatted_address;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public Integer getCheckIcon() {
		return checkIcon;
	}

	public void setCheckIcon(Integer checkIcon) {
		this.checkIcon = checkIcon;
	}

	public static class Geometry {

		private Location location;

		public Location getLocation() {
			return location;
		}
	}

	public static class Location {

		// Gson's String adapter takes the JSON numbers as text.
		private String lat;
		private String lng;

		public String getLat() {
			return lat;
		}

		public String getLng() {
			return lng;
		}
	}
}
