// Stand-in for the Unicom pay SDK (a billing service, not rebuilt here): every pay is answered
// unpaid (failure) on the UI thread; only a test's own call to answerPaid makes it answer paid.
package com.unicom.dcLoader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Utils {

	public interface UnipayPayResultListener {
		void PayResult(String orderno, int returnCode, int remain, String msg);
	}

	private static final Utils instance = new Utils();
	private static boolean paid = false;

	public static Utils getInstances() {
		return instance;
	}

	public static void answerPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public void pay(Context context, final String payCode, final UnipayPayResultListener listener) {
		final boolean ok = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.PayResult(ok ? payCode + "-" + System.currentTimeMillis() : "", ok ? 1 : 2, 0,
						ok ? "paid" : "not paid");
			}
		});
	}
}
