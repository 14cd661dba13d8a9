/*
 * Holds the published latest-version data as a plain bean with no checks. Names, file and server
 * are text, versionCode is an int and force_update is a flag.
 */
package com.garrivik.bean;

/**
 * Latest app version as published in the version file.
 */
public class Version {

	private String apkFile;
	private String appName;
	private String downloadServer;
	/**
	 * Defaults to false when never set, and is read through getForce_update rather than an
	 * is-prefixed getter.
	 */
	private boolean force_update;
	private int versionCode;
	private String versionName;
	private String versiondescribed;

	public String getApkFile() {
		return apkFile;
	}

	public void setApkFile(String apkFile) {
		this.apkFile = apkFile;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getDownloadServer() {
		return downloadServer;
	}

	public void setDownloadServer(String downloadServer) {
		this.downloadServer = downloadServer;
	}

	public boolean getForce_update() {
		return force_update;
	}

	public void setForce_update(boolean force_update) {
		this.force_update = force_update;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getVersiondescribed() {
		return versiondescribed;
	}

	public void setVersiondescribed(String versiondescribed) {
		this.versiondescribed = versiondescribed;
	}
}
