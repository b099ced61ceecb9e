/*
 * Forwards connectivity-change broadcasts to Lua by passing the current PSNetwork connection
 * status, as a decimal string, to the function handle stored in SystemFuns.connectionChangeLuaFun.
 */
package com.dordavex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dordavex.kaixin.SystemFuns;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNetwork;

public class ConnStateReceiver extends BroadcastReceiver {

    public static final String TAG = ConnStateReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Connection State Changed Message Here>>>>>>>>!");
        // A handle of 0 means no Lua listener is registered, so the broadcast is only logged.
        if (SystemFuns.connectionChangeLuaFun != 0) {
            int netType = PSNetwork.getInternetConnectionStatus();
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(SystemFuns.connectionChangeLuaFun, String.valueOf(netType));
        }
    }
}
