// Stand-in for the Telecom pay SDK (a billing service, not rebuilt here): every pay is answered
// unpaid (failure) on the UI thread; only a test's own call to answerPaid makes it answer paid.
package com.egame.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class EgamePay {

	public interface PayListener {
		void paySuccess(String payCode);

		void payFailed(String payCode, int errorCode);

		void payCancel(String payCode);
	}

	private static boolean paid = false;

	public static void answerPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void pay(Activity activity, final String payCode, final PayListener listener) {
		final boolean ok = paid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					listener.paySuccess(payCode);
				} else {
					listener.payFailed(payCode, -1);
				}
			}
		});
	}
}
