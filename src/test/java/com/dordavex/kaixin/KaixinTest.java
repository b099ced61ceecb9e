/*
 * Checks what starting Kaixin leaves behind for a given SIM: TradeMgr's operator and IMSI, the
 * instance SystemFuns holds, the services started, and the toast shown when pay cannot be set up.
 */
package com.dordavex.kaixin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dordavex.receiver.DownloadPatchService;
import com.dordavex.receiver.NotiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KaixinTest {

	@Test
	public void startPicksOperatorFromSimAndStartsServices() throws Exception {
		Kaixin game = Game.start("460031234567890");
		assertEquals(game, SystemFuns.s_instance);
		assertEquals(4, TradeMgr.getOperator());
		assertEquals("460031234567890", TradeMgr.getImsi());
		Application app = RuntimeEnvironment.getApplication();
		// Started services come back in start order, so NotiService must come first.
		// DownloadPatchService comes second, and it is only started because the test manifest sets
		// dservice to true.
		assertEquals(NotiService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(DownloadPatchService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void startWithoutSimOrWithUnknownOperatorToasts() throws Exception {
		Game.start(null);
		assertEquals(-1, TradeMgr.getOperator());
		assertEquals("没有sim卡，无法初始化支付。", ShadowToast.getTextOfLatestToast());
		Game.start("310260000000000");
		assertEquals(0, TradeMgr.getOperator());
		assertEquals("不支持的运营商，无法初始化支付。", ShadowToast.getTextOfLatestToast());
	}
}
