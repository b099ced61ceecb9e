// Stand-in for the mobile operator's game billing SDK (a billing service, not rebuilt here; its
// native part is stubs/megjb.c): every billing is answered cancelled on the UI thread; only a
// test's own call to answerPaid makes it answer paid.
package com.andgame.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class GameInterface {

	public static final int BILLING_SUCCESS = 1;
	public static final int BILLING_FAILED = 2;
	public static final int BILLING_CANCELLED = 3;

	public interface BillingCallback {
		void onResult(int resultCode, String billingIndex);
	}

	private static boolean paid = false;

	public static void answerPaid(boolean answerPaid) {
		paid = answerPaid;
	}

	public static void doBilling(Activity activity, final String billingIndex, final BillingCallback callback) {
		final int code = paid ? BILLING_SUCCESS : BILLING_CANCELLED;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(code, billingIndex);
			}
		});
	}
}
