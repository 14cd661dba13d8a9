/*
 * Shared P-BIM codes; DATA_CODE_FOUNDATION_DESIGN selects the data that readaccess imports.
 */
package com.garrivik.pbim;

public class PBIMConstants {
	public static String APP_CODE = "3322010";
	public static final String SERVER_ADDRESS = "203.0.113.10";//P-BIM服务器地址
	public static final String DATA_CODE_FOUNDATION_DESIGN = "33220101";//基础图纸码
}
