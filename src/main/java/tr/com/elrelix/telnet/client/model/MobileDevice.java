/*
 * Device record that connect fills from the manager's details; register sends it as JSON and reads
 * back the stored copy, which is handed to the manager to save. It is Serializable, so every field
 * type here stays serializable.
 */
package tr.com.elrelix.telnet.client.model;

import java.io.Serializable;

/**
 * A device as the push server and the app server store it. Gson fills it by field name, so the id
 * field must stay "id".
 */
public class MobileDevice implements Serializable {
	/**
	 * Null until the server assigns it; connect throws when it is still null after registration.
	 */
	private String id;
	private String uuid;
	private String model;
	private String localizedModel;
	private String systemName;
	private String systemVersion;
	private String deviceToken;
	private String hashToken;
	/**
	 * An Integer rather than an int, so it can stay null, and Gson leaves null fields out of the
	 * JSON by default.
	 */
	private Integer typeNotificationService;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getLocalizedModel() {
		return localizedModel;
	}

	public void setLocalizedModel(String localizedModel) {
		this.localizedModel = localizedModel;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	public String getSystemVersion() {
		return systemVersion;
	}

	public void setSystemVersion(String systemVersion) {
		this.systemVersion = systemVersion;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}

	public String getHashToken() {
		return hashToken;
	}

	public void setHashToken(String hashToken) {
		this.hashToken = hashToken;
	}

	public Integer getTypeNotificationService() {
		return typeNotificationService;
	}

	public void setTypeNotificationService(Integer typeNotificationService) {
		this.typeNotificationService = typeNotificationService;
	}
}
