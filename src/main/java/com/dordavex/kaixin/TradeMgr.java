/*
 * Picks a payment backend for the detected carrier, caches SIM identifiers and routes pay results
 * back to Lua. The constructor must run first: it stores the activity, maps the IMSI prefix to an
 * operator code and creates UniGame for 2 or EGame for 4. pay saves the Lua handle and calls the
 * backend on the UI thread. Backends report through callBack(int, ...), which builds JSON and
 * calls the saved handle on the GL thread, then releases it. All state is static, so one handle
 * slot is shared, and setOpConf can later change operator and install AndGame.
 */
package com.dordavex.kaixin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class TradeMgr {
	private static TradeInf mPay;
	private static String imei = null;
	private static String imsi = null;
	private static int operator = 0;
	/**
	 * A single slot, so a second pay call before the first result replaces the handle that will be
	 * answered.
	 */
	static int luaPayCallbackFunction;

	private static Kaixin activity;

	/**
	 * For operator 1 no backend is created here; mPay stays as it was unless setOpConf assigns
	 * AndGame.
	 */
	public TradeMgr(Kaixin act) {
		activity = act;
		operator = getOperatorByImsi(getImsi(activity));
		getImei(activity);
		switch (operator) {
		case -1:
			Toast.makeText(activity, "没有sim卡，无法初始化支付。", Toast.LENGTH_LONG).show();
			break;
		case 1:
			break;
		case 2:
			mPay = new UniGame(activity);
			break;
		case 4:
			mPay = new EGame(activity);
			break;
		default:
			Toast.makeText(activity, "不支持的运营商，无法初始化支付。", Toast.LENGTH_LONG).show();
			break;
		}
	}

	public static void pay(final String payCode, final int randNum,final int callback) {
		luaPayCallbackFunction = callback;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPay.pay(payCode, randNum);  //randNum 表示是第几次。
			}
		});
	}

	static public void callBack(final String result) {
		activity.runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaPayCallbackFunction, result);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaPayCallbackFunction);
			}
		});
	}

	/** Sends Lua a pay result: {"result":…,"operator":…,"payType":…,"randNum":…}. */
	static void callBack(int result, int op, String payCode, int randNum) {
		HashMap<String, Object> hms = new HashMap<String, Object>();
		hms.put("result", result);
		hms.put("operator", op);
		hms.put("payType", payCode);
		hms.put("randNum", randNum);
		callBack(AUtils.hashMapToJson(hms));
	}

	private static String getImei(Context context) {

		if (imei == null || imei.trim().length() <= 0) {
			// Fills imei from the SIM serial number and keeps it once it is non-blank.
			imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
		}
		return imei;
	}

	private static String getImsi(Context context) {

		if (imsi == null || imsi.trim().length() <= 0) {
			imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
		}

		return imsi;
	}

	/**
	 * Maps the IMSI prefix to a code, e.g. "46001…" gives 2. A null IMSI gives -1, and an
	 * unmatched prefix gives 0.
	 */
	private int getOperatorByImsi(String imsi) {
		if (imsi != null) {
			if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007")) {
				return 1; // 中国移动
			} else if (imsi.startsWith("46001")) {
				return 2; // 中国联通
			} else if (imsi.startsWith("46003") || imsi.startsWith("46005")) {
				return 4; // 中国电信
			} else {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * When andgamejb is 1 and cmop is 1, the result is 5. Otherwise the listed cmop and flag pairs
	 * give -2, e.g. cmop 1 with cuop 0, and cmop 1 with cuop 1 gives 5. Any other input leaves
	 * operator unchanged.
	 */
	public static int setOpConf(String opid, int cmop, int cuop, int ctop, int costar, int andgamejb) {
		if (andgamejb == 1 && cmop == 1) {
			operator = 5;
		} else {
			if ((cmop == 1 && cuop == 0) || (cmop == 2 && ctop == 0) || (cmop == 3 && costar == 0)
					|| (cmop == 4 && costar == 0)) {
				operator = -2;
			} else if (cmop == 1) {
				operator = 5;
			}
		}
		
		if(operator == 5){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again when the task runs, since a later setOpConf call may have
					// changed operator in between.
					if (operator == 5) {
						// The native library is loaded before AndGame is constructed.
						System.loadLibrary("megjb");
						mPay = new AndGame(activity);
					}
				}
			});
		}

		System.out.println("return op:" + operator);
		return operator;
	}

	public static int getOperator() {

		return operator;
	}

	/**
	 * Gives "" instead of null before the constructor has read the IMSI.
	 */
	public static String getImsi() {

		return imsi == null ? "" : imsi;
	}

	public static String getImei() {

		return imei == null ? "" : imei;
	}
}
