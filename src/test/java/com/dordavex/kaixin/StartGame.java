/*
 * Runs one whole start and prints the results instead of asserting them. It drains the service
 * intents Kaixin queued, creating each service and delivering one start command, then prints what
 * luaGot finds on handles 1 and 2.
 */
package com.dordavex.kaixin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start (not part of the test run): Robolectric plays a phone with a Unicom SIM,
 * starts the game and the services it asks for, and the Lua side asks for the app info and the
 * IMSI at game start. Prints what Lua receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Game.start("460011234567890");
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The cast cannot be checked because the class comes from a name in the intent;
			// Class.forName throws if no such class exists.
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
			Robolectric.buildService(cls, service).create().startCommand(0, 1);
			System.out.println("started " + cls.getSimpleName());
		}
		SystemFuns.getAppInfo(1);
		SystemFuns.getImsi(2);
		System.out.println("Lua 1 <- getAppInfo: " + Game.luaGot(1));
		System.out.println("Lua 2 <- getImsi: " + Game.luaGot(2));
	}
}
