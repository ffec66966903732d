/*
 * Holds two mutable strings, the app name and the pkt name, each starting empty so the getters
 * return empty rather than null until set.
 */
package com.valvilin.common;

public class AppInfo {
	private String mAppNameString = "";
	private String mPktNameString = "";
	
	public String getAppName() {
		return mAppNameString;
	}
	public void setAppName(String app_name) {
		mAppNameString = app_name;
	}
	public String getPktName() {
		return mPktNameString;
	}
	public void setPktName(String pkt_name) {
		mPktNameString = pkt_name;
	}
}
