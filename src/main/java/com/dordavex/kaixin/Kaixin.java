/*
 * Sets up the game activity. After the engine's own onCreate it registers itself in
 * SystemFuns.s_instance, builds TradeMgr and PSNetwork on itself and starts NotiService. It starts
 * DownloadPatchService as well when the manifest meta-data flag dservice is true.
 */
package com.dordavex.kaixin;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dordavex.receiver.DownloadPatchService;
import com.dordavex.receiver.NotiService;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNetwork;

/**
 * The game's activity: the engine runs the Lua scripts, which reach Java through SystemFuns and
 * TradeMgr.
 */
public class Kaixin extends Cocos2dxActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SystemFuns.s_instance = this;
		new TradeMgr(this);
		PSNetwork.init(this);
		startService(new Intent(this, NotiService.class));
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo.metaData.getBoolean("dservice")) {
				startService(new Intent(this, DownloadPatchService.class));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onExit(int exitParam) {
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
