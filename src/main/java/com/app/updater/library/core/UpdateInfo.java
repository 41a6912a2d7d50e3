/*
 * Plain holder for one parsed update description; UpdateInfoParser fills its fields, which
 * otherwise stay null or false.
 */
package com.app.updater.library.core;

import java.util.Map;

public final class UpdateInfo {
	public String appName = null;
	String appDescription = null;
	String packageName = null;
	String versionCode = null;
	String versionName = null;
	boolean forceUpdate = false;
	boolean autoUpdate = false;
	String apkUrl = null;	
	Map<String,String> updateTips = null;
}
