/*
 * Exercises SystemFuns on a started Kaixin. Each test fakes a SIM, calls one method, then reads
 * the reply Lua would get through Game.luaGot or inspects the intents, files, preferences and logs
 * it leaves.
 */
package com.dordavex.kaixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class SystemFunsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void getAppInfoReportsManifestAndStorage() throws Exception {
		Game.start("460011234567890");
		SystemFuns.getAppInfo(1);
		JSONObject info = new JSONObject(Game.luaGot(1));
		assertTrue(info.getBoolean("hasSDCard"));
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", info.getString("basePath"));
		assertEquals(1, info.getInt("versionCode"));
		assertEquals("1.0", info.getString("versionName"));
		assertEquals("com.dordavex.kaixin", info.getString("packageName"));
		assertEquals(SysConstant.UPDATE_URL, info.getString("updateUrl"));
		// The channel is kx10001 here, yet getChannelId gives kx20001 for this same SIM, so the
		// two come from different sources.
		assertEquals("kx10001", info.getString("channelId"));
		assertEquals("1", info.getString("dservice"));
		assertEquals(1, info.getInt("extPlatform"));

		// Changing the storage state after start shows it is read on every call. Once unmounted,
		// hasSDCard is false and basePath is left out entirely rather than empty.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SystemFuns.getAppInfo(2);
		info = new JSONObject(Game.luaGot(2));
		assertFalse(info.getBoolean("hasSDCard"));
		assertFalse(info.has("basePath"));
	}

	@Test
	public void getChannelIdReadsTheOperatorsChannelFile() throws Exception {
		// Each start swaps the SIM and so the operator's channel. An IMSI that TradeMgr maps to
		// operator 0 gives an empty string, not null.
		Game.start("460001234567890");
		assertEquals("kx10001", SystemFuns.getChannelId());
		Game.start("460011234567890");
		assertEquals("kx20001", SystemFuns.getChannelId());
		Game.start("460031234567890");
		assertEquals("kx40001", SystemFuns.getChannelId());
		Game.start("310260000000000");
		assertEquals("", SystemFuns.getChannelId());
	}

	@Test
	public void checkAvailableBlockAsksSdCardThenSystem() throws Exception {
		Game.start("460011234567890");
		File sd = Environment.getExternalStorageDirectory();
		File system = Environment.getDataDirectory();
		// Arguments are total, free and available blocks: the SD card has 1000 available, internal
		// storage 2000.
		ShadowStatFs.registerStats(sd, 4000, 1000, 1000);
		ShadowStatFs.registerStats(system, 4000, 2000, 2000);
		// 5 blocks fit the SD card. 2000 fit only internal storage, which still answers 1, and
		// 2001 fit neither, giving 0. So each place is tried in turn, and an exactly equal size
		// counts as enough.
		assertEquals(1, SystemFuns.checkAvailableBlock(5 * ShadowStatFs.BLOCK_SIZE));
		assertEquals(1, SystemFuns.checkAvailableBlock(2000 * ShadowStatFs.BLOCK_SIZE));
		assertEquals(0, SystemFuns.checkAvailableBlock(2001 * ShadowStatFs.BLOCK_SIZE));
		// With 3000 on the card, 2500 blocks fit there. Once the card is removed, the same request
		// gives 0 because internal storage has only 2000, so the card counts only while mounted.
		ShadowStatFs.registerStats(sd, 4000, 3000, 3000);
		assertEquals(1, SystemFuns.checkAvailableBlock(2500 * ShadowStatFs.BLOCK_SIZE));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals(0, SystemFuns.checkAvailableBlock(2500 * ShadowStatFs.BLOCK_SIZE));
	}

	@Test
	public void updateAppVersionInstallsOnlyTheSameSignedPackage() throws Exception {
		Kaixin game = Game.start("460011234567890");
		PackageManager pm = game.getPackageManager();
		// The installed package is given signature 0102, so each archive below either matches it
		// or not.
		shadowOf(pm).getInternalMutablePackageInfo(game.getPackageName()).signatures = new Signature[] { new Signature("0102") };
		File apk = File.createTempFile("update", ".apk");

		// A missing file, another package with the same signature, and this package with another
		// signature must all start nothing. Only the same package with the same signature opens
		// the installer.
		SystemFuns.updateAppVersion(apk.getPath() + ".missing");
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive("com.other.game", "0102"));
		SystemFuns.updateAppVersion(apk.getPath());
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive(game.getPackageName(), "0304"));
		SystemFuns.updateAppVersion(apk.getPath());
		assertNull(shadowOf(app).getNextStartedActivity());

		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive(game.getPackageName(), "0102"));
		SystemFuns.updateAppVersion(apk.getPath());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk.getPath(), install.getDataString());
	}

	private static PackageInfo archive(String packageName, String signature) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.signatures = new Signature[] { new Signature(signature) };
		return info;
	}

	@Test
	public void openLinkAndMakeCallStartTheirIntents() throws Exception {
		Game.start("460011234567890");
		SystemFuns.openLink("http://example.com/news");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/news", view.getDataString());

		SystemFuns.makeCall("10086");
		// makeCall delays its intent: nothing has started after 900 ms of looper time, and the
		// ACTION_CALL with a tel: URI is there by 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:10086", call.getDataString());
	}

	@Test
	public void getImsiStoresTheSimAndFallsBackToIt() throws Exception {
		Game.start("460011234567890");
		SystemFuns.getImsi(1);
		JSONObject sim = new JSONObject(Game.luaGot(1));
		assertEquals("460011234567890", sim.getString("imsi"));
		assertEquals("8986011234567890", sim.getString("imei"));
		// The IMSI comes back as given, imei is the serial Game.start built, and operator 2 is
		// what TradeMgr derives from this IMSI.
		assertEquals(2, sim.getInt("operator"));

		Game.start(null);
		SystemFuns.getImsi(2);
		JSONObject none = new JSONObject(Game.luaGot(2));
		// Game.start just cleared TradeMgr's fields and there is no SIM, yet the earlier IMSI
		// still comes back; only the operator drops to -1.
		assertEquals("460011234567890", none.getString("imsi"));
		assertEquals(-1, none.getInt("operator"));
	}

	@Test
	public void doHttpPostSendsPairsAndRepliesBodyOrError() throws Exception {
		Game.start("460011234567890");
		final AtomicReference<String> sent = new AtomicReference<String>();
		// Port 0 lets the system pick a free loopback port, read back through getAddress to build
		// the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/charge", exchange -> {
			sent.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] body = "charged".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String url = "http://localhost:" + server.getAddress().getPort() + "/charge";
		SystemFuns.doHttpPost(url, "a,1;b;c,2,3", 1);
		assertEquals("charged", Game.luaGot(1));
		// Of the ';'-separated entries only "a,1" reaches the server, as a=1. The entry without a
		// value and the one with three parts are not sent.
		assertEquals("a=1", sent.get());

		server.stop(0);
		SystemFuns.doHttpPost(url, "", 2);
		// With the server stopped the post fails, and Lua gets a JSON object with result 1 and a
		// non-empty error instead of a body.
		JSONObject failed = new JSONObject(Game.luaGot(2));
		assertEquals(1, failed.getInt("result"));
		assertTrue(failed.getString("error").length() > 0);
	}

	@Test
	public void exitGameEndsTheGame() throws Exception {
		Kaixin game = Game.start("460011234567890");
		SystemFuns.exitGame(0);
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void copyFromClipboardGivesTheLastItem() throws Exception {
		Kaixin game = Game.start("460011234567890");
		ClipboardManager clipboard = game.getSystemService(ClipboardManager.class);
		ClipData clip = ClipData.newPlainText("code", "first");
		// Lua gets the clip's last item, not its first. An empty clipboard gives an empty string,
		// not null.
		clip.addItem(new ClipData.Item("second"));
		clipboard.setPrimaryClip(clip);
		SystemFuns.copyFromClipboard(1);
		assertEquals("second", Game.luaGot(1));

		clipboard.clearPrimaryClip();
		SystemFuns.copyFromClipboard(2);
		assertEquals("", Game.luaGot(2));
	}

	@Test
	public void setPreferencesStoresInThatFile() throws Exception {
		Kaixin game = Game.start("460011234567890");
		SystemFuns.setPreferences("gameConf", "STOP_DOWN_SERVICE", "yes");
		assertEquals("yes", game.getSharedPreferences("gameConf", 0).getString("STOP_DOWN_SERVICE", null));
	}

	@Test
	public void connectivityChangeTellsLuaTheNetworkType() throws Exception {
		Game.start("460011234567890");
		// Handle 0 leaves nothing registered, so a connectivity broadcast writes nothing under the
		// bridge's log tag.
		SystemFuns.onConnectionChange(0);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG).isEmpty());

		SystemFuns.onConnectionChange(5);
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// With a handle registered, an active Wi-Fi network makes Lua receive "1".
		assertEquals("1", Game.luaGot(5));
		// Resetting to 0 leaves no handle registered in SystemFuns once the test ends.
		SystemFuns.onConnectionChange(0);
	}
}
