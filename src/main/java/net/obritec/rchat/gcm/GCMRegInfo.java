/*
 * Plain holder pairing a registration id with the app version it was obtained for; the no-argument
 * constructor leaves the id null and the version 0.
 */
package net.obritec.rchat.gcm;

public class GCMRegInfo {

	private String Id;
	private int appVersion;

	public GCMRegInfo(String id, int appVersion) {
		Id = id;
		this.appVersion = appVersion;
	}

	public GCMRegInfo() {
	}

	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public int getAppVersion() {
		return appVersion;
	}
	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

}
