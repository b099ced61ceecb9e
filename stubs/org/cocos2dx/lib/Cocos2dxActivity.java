// Stand-in for the cocos2d-x engine's activity (the host, not rebuilt here): an Activity whose GL
// thread is the UI thread, so what is posted to it runs there.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	/**
	 * Runs on the UI thread, not cocos2d-x's GL thread.
	 */
	public void runOnGLThread(Runnable runnable) {
		runOnUiThread(runnable);
	}
}
