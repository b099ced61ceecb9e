/*
 * Runs DownloadPatchService against GameServer on the port SysConstant.UPDATE_URL uses, serving a
 * 600 KiB patch.zip under subpkg. The SD card is mounted and the package's patch folder is made on
 * it. One test checks that a partial download is resumed; the other that ver.txt or the
 * STOP_DOWN_SERVICE preference stops the service before anything is fetched.
 */
package com.dordavex.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadPatchServiceTest {

	private final byte[] patch = new byte[600 * 1024];
	private File patchDir;
	private HttpServer server;

	@Before
	public void gameServer() throws Exception {
		for (int i = 0; i < patch.length; i++) {
			// i*31 mod 251 makes neighbouring bytes differ, so data appended from the wrong offset
			// would not compare equal.
			patch[i] = (byte) (i * 31 % 251);
		}
		File www = Files.createTempDirectory("www").toFile();
		new File(www, "subpkg").mkdirs();
		Files.write(new File(www, "subpkg/patch.zip").toPath(), patch);
		server = GameServer.start(www, 18080);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		patchDir = new File(Environment.getExternalStorageDirectory(), "com.dordavex.kaixin/patch");
		patchDir.mkdirs();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void resumesThePatchAndStops() throws Exception {
		byte[] partial = new byte[10000];
		Arrays.fill(partial, (byte) 7);
		Files.write(new File(patchDir, "patch.zip").toPath(), partial);
		DownloadPatchService service = Robolectric.buildService(DownloadPatchService.class).create().get();
		// Polls up to 600 times every 100 ms, about a minute, for the service to stop itself after
		// downloading.
		for (int i = 0; i < 600 && !shadowOf(service).isStoppedBySelf(); i++) {
			Thread.sleep(100);
		}
		assertTrue(shadowOf(service).isStoppedBySelf());
		byte[] got = Files.readAllBytes(new File(patchDir, "patch.zip").toPath());
		// The first 10000 bytes must still be the 7s already on disk, and the rest must equal the
		// server's bytes from offset 10000. So the service fetches only the remainder and appends
		// it.
		assertArrayEquals(partial, Arrays.copyOf(got, partial.length));
		assertArrayEquals(Arrays.copyOfRange(patch, partial.length, patch.length), Arrays.copyOfRange(got, partial.length, got.length));
	}

	@Test
	public void stopsWithoutFetchingWhenPatchedOrStopped() throws Exception {
		new File(patchDir, "ver.txt").createNewFile();
		DownloadPatchService service = Robolectric.buildService(DownloadPatchService.class).create().get();
		// Checked right after create with no waiting, so this stop happens within onCreate itself.
		assertTrue(shadowOf(service).isStoppedBySelf());
		new File(patchDir, "ver.txt").delete();
		RuntimeEnvironment.getApplication().getSharedPreferences("gameConf", 0).edit().putBoolean("STOP_DOWN_SERVICE", true).commit();
		service = Robolectric.buildService(DownloadPatchService.class).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(new File(patchDir, "patch.zip").exists());
	}
}
