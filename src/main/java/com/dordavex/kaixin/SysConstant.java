/*
 * Holds the base URL that getAppInfo hands to Lua as updateUrl.
 */
package com.dordavex.kaixin;

public class SysConstant {

	/** Where the game looks for new versions: the game server's subpkg folder. */
	public static final String UPDATE_URL = "http://127.0.0.1:18080/subpkg/";
}
