/*
 * Drives NotiService's ServerMessageCheckTask by hand against GameServer serving
 * msg_push/notice.php from a temp folder. The game is shown as running or closed through the faked
 * process list. Replies are stored in the noticeService preferences, type 0 under OFFLineMsg and
 * type 1 under OnLineMsg, and the tests check when a Kaixin notification appears.
 */
package com.dordavex.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotiServiceTest {

	private File notice;
	private HttpServer server;
	private final ActivityManager activityManager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
	private final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

	@Before
	public void gameServer() throws Exception {
		File www = Files.createTempDirectory("www").toFile();
		notice = new File(www, "msg_push/notice.php");
		notice.getParentFile().mkdirs();
		server = GameServer.start(www, 18080);
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void gameRunning(boolean running) {
		ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.dordavex.kaixin", 1, null);
		game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// The faked list holds either the package in the foreground or nothing at all.
		shadowOf(activityManager).setProcesses(running ? Arrays.asList(game) : Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
	}

	/** Runs the 30-minute check once and waits until the server's answer is stored under key. */
	private void check(NotiService service, SharedPreferences prefs, String key, String answer) throws Exception {
		Files.write(notice.toPath(), answer.getBytes(StandardCharsets.UTF_8));
		// run is called on the test thread, but the reply arrives later. The loop idles the main
		// looper every 50 ms, for up to 10 s, until the key is stored.
		service.new ServerMessageCheckTask().run();
		for (int i = 0; i < 200 && !prefs.contains(key); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private String notified() {
		Notification[] posted = shadowOf(notifications).getAllNotifications().toArray(new Notification[0]);
		// Exactly one notification must be posted; cancelAll clears it so the next check starts
		// from none.
		assertEquals(1, posted.length);
		assertEquals("Kaixin", posted[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		notifications.cancelAll();
		return posted[0].extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void serverMessagesAreStoredAndNotified() throws Exception {
		NotiService service = Robolectric.buildService(NotiService.class).create().get();
		SharedPreferences prefs = service.getSharedPreferences("noticeService", 0);

		String offline = "{\"type\":0,\"ver\":2,\"checkPoints\":[{\"t1\":0,\"t2\":2359}],\"msgList\":"
				+ "[{\"min\":0,\"max\":24,\"msg\":\"soon\"},{\"min\":25,\"max\":99999,\"msg\":\"miss you\"}]}";
		gameRunning(true);
		check(service, prefs, "OFFLineMsg", offline);
		assertEquals(offline, prefs.getString("OFFLineMsg", null));
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		gameRunning(false);
		// With the game closed and last seen 30 hours ago, the check picks the 25 to 99999 entry
		// over 0 to 24. The notification is already posted when run returns.
		prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis() - 30 * 3600 * 1000L).commit();
		service.new ServerMessageCheckTask().run();
		assertEquals("miss you", notified());

		long now = System.currentTimeMillis() / 1000;
		String online = "{\"type\":1,\"id\":7,\"startTime\":" + (now - 60) + ",\"endTime\":" + (now + 3600)
				+ ",\"interval\":0,\"maxTime\":1,\"showInRunning\":true,\"points\":\"\",\"msg\":\"double coins\"}";
		check(service, prefs, "OnLineMsg", online);
		assertEquals(7, new org.json.JSONObject(prefs.getString("OnLineMsg", "{}")).getInt("id"));
		// The online message is stored without a notice at first. The next check posts it, and the
		// one after posts nothing although its hour is still open.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		service.new ServerMessageCheckTask().run();
		assertEquals("double coins", notified());
		service.new ServerMessageCheckTask().run();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void destroyedServiceChecksNoMore() throws Exception {
		gameRunning(true);
		// Created and destroyed at once. After 11 s nothing has recorded LAST_ONLINE_TIME, even
		// with the game in front, so destroy stops the checks the service scheduled.
		NotiService service = Robolectric.buildService(NotiService.class).create().destroy().get();
		Thread.sleep(11 * 1000);
		assertFalse(service.getSharedPreferences("noticeService", 0).contains("LAST_ONLINE_TIME"));
	}
}
