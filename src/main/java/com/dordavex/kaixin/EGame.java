/*
 * Sends a pay code to EgamePay.pay and relays its answer. pay stores the code and randNum in
 * static fields, and the shared listener reads them when the SDK calls back. It reports success,
 * failure and cancel to TradeMgr.callBack as results 0, 1 and 2, then shows a toast.
 */
package com.dordavex.kaixin;

import android.app.Activity;
import android.widget.Toast;

import com.egame.pay.EgamePay;

/**
 * Pays through the Telecom pay SDK (operator 4).
 */
public class EGame implements TradeInf {
	public static String payCode = "";
	public static Activity activity;
	static int randNum;

	static final EgamePay.PayListener payCallback = new EgamePay.PayListener() {
		@Override
		public void paySuccess(String code) {
			callback(0, "支付成功:" + code);
		}

		@Override
		public void payFailed(String code, int errorCode) {
			// errorCode only reaches the toast; TradeMgr gets result 1 whatever its value.
			callback(1, "支付失败:" + errorCode);
		}

		@Override
		public void payCancel(String code) {
			callback(2, "支付取消");
		}

		private void callback(int ret, String message) {
			TradeMgr.callBack(ret, 4, payCode, randNum);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	};

	public EGame(Activity act) {
		activity = act;
	}

	@Override
	public void pay(String code, int randNum) {
		payCode = code;
		EGame.randNum = randNum;
		try {
			EgamePay.pay(activity, payCode, payCallback);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "购买失败", Toast.LENGTH_SHORT).show();
		}
	}
}
