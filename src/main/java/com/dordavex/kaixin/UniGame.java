/*
 * Payment backend that TradeMgr uses for operator 2. pay stores the request in static fields and
 * calls the SDK's pay with one shared listener. The listener maps SDK codes 1, 2 and 3 to results
 * 0, 1 and 2 and reports them with operator 2, the latest payCode and the latest randNum.
 */
package com.dordavex.kaixin;

import android.app.Activity;
import android.widget.Toast;

import com.unicom.dcLoader.Utils;

public class UniGame implements TradeInf {
	public static String payCode = "";
	public static Activity activity;
	static int luaPayCallbackFunction;
	static int randNum;

	static final Utils.UnipayPayResultListener payCallback = new Utils.UnipayPayResultListener() {
		@Override
		public void PayResult(String orderno, int returnCode, int remain, String msg) {
			String message = "";
			// Any other returnCode sends nothing to Lua and shows an empty toast.
			switch (returnCode) {
			case 1:
				message = "支付成功:" + orderno + "," + msg;
				callback(0);
				break;
			case 2:
				message = "支付失败:" + msg;
				callback(1);
				break;
			case 3:
				message = "支付取消";
				callback(2);
				break;
			}
			Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		}
		
		private void callback(int ret)
		{
			TradeMgr.callBack(ret, 2, payCode, randNum);
		}
	};

	public UniGame(Activity act) {
		activity = act;
	}

	@Override
	public void pay(String code,int randNum) {// code表示paycode
		payCode = code;
		UniGame.randNum = randNum;
		try {
			Utils.getInstances().pay(activity, payCode, payCallback);
		} catch (Exception e) { // 防止支付sdk故障
			e.printStackTrace();
			Toast.makeText(activity, "购买失败", Toast.LENGTH_SHORT).show();
		}
	}

}
