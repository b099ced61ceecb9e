/*
 * Pays through TradeMgr and checks the JSON Lua receives: result, operator, payType and randNum.
 * Using "00"+handle as the code and the handle as randNum lets one number identify both the call
 * and its reply.
 */
package com.dordavex.kaixin;

import static org.junit.Assert.assertEquals;

import com.andgame.billing.GameInterface;
import com.egame.pay.EgamePay;
import com.unicom.dcLoader.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TradeMgrTest {

	@After
	public void unpaid() {
		// The SDKs' paid switch is static, so it is set back to unpaid after every test.
		Utils.answerPaid(false);
		EgamePay.answerPaid(false);
		GameInterface.answerPaid(false);
	}

	/** Pays once as the SDK stand-in answers by itself, then once after it is set to answer paid. */
	private static void assertPays(int handle, int operator, int unpaidResult, Runnable answerPaid) throws Exception {
		TradeMgr.pay("00" + handle, handle, handle);
		assertResult(handle, unpaidResult, operator);
		answerPaid.run();
		TradeMgr.pay("00" + (handle + 1), handle + 1, handle + 1);
		assertResult(handle + 1, 0, operator);
	}

	private static void assertResult(int handle, int result, int operator) throws Exception {
		JSONObject got = new JSONObject(Game.luaGot(handle));
		assertEquals(result, got.getInt("result"));
		assertEquals(operator, got.getInt("operator"));
		assertEquals("00" + handle, got.getString("payType"));
		assertEquals(handle, got.getInt("randNum"));
	}

	@Test
	public void payGoesThroughTheSimsOperator() throws Exception {
		Game.start("460011234567890");
		// Operators 2 and 4 report an unpaid pay as result 1 and a paid one as 0.
		assertPays(1, 2, 1, () -> Utils.answerPaid(true));
		Game.start("460031234567890");
		assertPays(3, 4, 1, () -> EgamePay.answerPaid(true));
	}

	@Test
	public void setOpConfInstallsAndGame() throws Exception {
		Game.start("460001234567890");
		assertEquals(1, TradeMgr.setOpConf("1", 3, 1, 1, 1, 0));
		assertEquals(-2, TradeMgr.setOpConf("1", 1, 0, 1, 1, 0));
		assertEquals(5, TradeMgr.setOpConf("1", 1, 1, 1, 1, 0));
		assertEquals(-2, TradeMgr.setOpConf("1", 2, 1, 0, 1, 0));
		// After a call returning 5, the following pays report operator 5. An unpaid billing then
		// comes back as cancelled, result 2, rather than failed.
		assertEquals(5, TradeMgr.setOpConf("1", 1, 0, 0, 0, 1));
		assertPays(1, 5, 2, () -> GameInterface.answerPaid(true));
	}
}
