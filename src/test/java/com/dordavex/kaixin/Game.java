/*
 * Test helpers shared by the suites. start fakes the SIM and a mounted SD card through Robolectric
 * shadows, then runs Kaixin through create, start and resume. luaGot then finds the reply sent to
 * a Lua handle among the bridge's log lines of the form "call <handle> <value>".
 */
package com.dordavex.kaixin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the game as a phone does, and reads what Lua receives. */
public final class Game {

	/**
	 * Starts Kaixin on a phone with an SD card and a SIM of this IMSI (null: no SIM). TradeMgr keeps
	 * the SIM of an earlier start in this JVM; that is dropped first.
	 */
	public static Kaixin start(String imsi) throws Exception {
		for (String name : new String[] { "imsi", "imei" }) {
			Field field = TradeMgr.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(phone).setSubscriberId(imsi);
		// For "460011234567890", substring(3) is "011234567890" and the serial becomes
		// "8986011234567890", which getImsi later reports as imei.
		shadowOf(phone).setSimSerialNumber(imsi == null ? null : "8986" + imsi.substring(3));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return Robolectric.buildActivity(Kaixin.class).create().start().resume().get();
	}

	/** The string Lua's function handle received, waiting up to 20 s for it; null if none came. */
	public static String luaGot(int handle) throws InterruptedException {
		String call = "call " + handle + " ";
		// 400 rounds of 50 ms give the 20 s limit. Idling the main looper first lets replies
		// posted there run before the log is searched.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
				if (item.msg.startsWith(call)) {
					return item.msg.substring(call.length());
				}
			}
			Thread.sleep(50);
		}
		return null;
	}
}
