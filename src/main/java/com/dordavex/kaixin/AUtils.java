/*
 * Two static helpers: one turns a map into JSON text through org.json, the other asks
 * ActivityManager whether a process of a given name is in the foreground.
 */
package com.dordavex.kaixin;

import android.app.ActivityManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AUtils {

	public static String hashMapToJson(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	/**
	 * Whether the app's process is running in front.
	 */
	public static boolean checkAppIsRuning(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		// The name must equal the package exactly, so a secondary process named like "pkg:remote"
		// never matches, and a process that is only visible gives false.
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (packageName.equals(process.processName)
					&& process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
