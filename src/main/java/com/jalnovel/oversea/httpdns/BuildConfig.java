package com.jalnovel.oversea.httpdns;

public final class BuildConfig {
	public static final String BUILD_TYPE = "release";
	public static final String LIBRARY_PACKAGE_NAME = "com.jalnovel.oversea.httpdns";
	
	public static final boolean DEBUG = false;
	public static final String VERSION_NAME = "2.0.01.144";
	public static final String REVISION = "2e0a6e1";
	public static final String VERSION = "GCLOUD_VERSION_HttpDNS_2.0.01.144";
	public static final boolean FOR_OVERSEA_SDK = true;
	public static final boolean FOR_IGAME_SDK = true;
	public static final boolean FOR_ONE_SDK = true;
}
