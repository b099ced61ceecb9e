/*
 * Passes a pay code to GameInterface.doBilling and relays the answer. pay keeps the code and
 * randNum in static fields, and the one shared callback reads them when the SDK answers. The
 * activity is static as well, so each new instance replaces it for all later pays.
 */
package com.dordavex.kaixin;

import android.app.Activity;
import android.widget.Toast;

import com.andgame.billing.GameInterface;

/**
 * Pays through the mobile operator's game billing SDK (operator 5, installed by TradeMgr.setOpConf
 * once its native library is loaded).
 */
public class AndGame implements TradeInf {
	public static String payCode = "";
	public static Activity activity;
	static int randNum;

	static final GameInterface.BillingCallback payCallback = new GameInterface.BillingCallback() {
		@Override
		public void onResult(int resultCode, String billingIndex) {
			switch (resultCode) {
			case GameInterface.BILLING_SUCCESS:
				callback(0, "支付成功:" + billingIndex);
				break;
			case GameInterface.BILLING_FAILED:
				callback(1, "支付失败");
				break;
			// Every code other than success or failure, BILLING_CANCELLED included, is reported to
			// TradeMgr as result 2.
			default:
				callback(2, "支付取消");
				break;
			}
		}

		private void callback(int ret, String message) {
			TradeMgr.callBack(ret, 5, payCode, randNum);
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
	};

	public AndGame(Activity act) {
		activity = act;
	}

	@Override
	public void pay(String code, int randNum) {
		payCode = code;
		AndGame.randNum = randNum;
		// If doBilling throws, a short toast is all that happens; TradeMgr.callBack is not called
		// for this randNum.
		try {
			GameInterface.doBilling(activity, payCode, payCallback);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "购买失败", Toast.LENGTH_SHORT).show();
		}
	}
}
