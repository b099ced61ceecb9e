/*
 * Static bridge methods that the Lua side of a Cocos2d-x game calls to reach Android features, all
 * acting through the shared activity s_instance, which must be set before any of them runs.
 * Methods that answer Lua take a Lua function handle and collect their data into a HashMap. They
 * turn that map into JSON with AUtils.hashMapToJson, call the handle with it on the GL thread, and
 * then release the handle, so each handle is used for one reply. Clipboard, preference and
 * phone-call work first runs on the UI thread and then hops back to the GL thread for any reply.
 * The class also checks free storage, hands a downloaded APK to the installer after a signature
 * match, and posts form data over HTTP.
 */
package com.dordavex.kaixin;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SystemFuns {
	
	/**
	 * Every method here dereferences this activity without a null check.
	 */
	public static Kaixin s_instance = null;
	
	public static String TAG = "SystemFuns";
	
	public static int connectionChangeLuaFun = 0;
	
	/**
	 * Only stores the handle, replacing any handle stored earlier.
	 */
	public static void onConnectionChange(int luaFun)
	{
		connectionChangeLuaFun = luaFun;
	}
	
	/**
	 * All gathering runs inside the GL-thread task, so the Lua reply is sent on the same thread
	 * right after the map is built.
	 */
	public static void getAppInfo(final int luaCallbackFunction)
	{
		s_instance.runOnGLThread(new Runnable(){

			@Override
			public void run() {
				HashMap<String, Object> nativeInfo = new HashMap<String, Object>();
				String sdStatus = Environment.getExternalStorageState();
				// When no card is mounted, basePath is left out entirely rather than sent empty,
				// so Lua has to test hasSDCard first.
				if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
					nativeInfo.put("hasSDCard", false);
				} else {
					//如果sd卡安装上，则返回sd卡路径
					File sdDir = Environment.getExternalStorageDirectory();   
					String basePath = sdDir.getAbsolutePath()+File.separator;
					nativeInfo.put("hasSDCard", true);
					nativeInfo.put("basePath", basePath);
				}
				// A failure anywhere in this block keeps the keys added so far and skips the rest;
				// extPlatform is still added and Lua still gets its reply.
				try {
					PackageInfo pi = s_instance.getPackageManager().getPackageInfo(s_instance.getPackageName(), PackageManager.GET_META_DATA);
					nativeInfo.put("versionCode", pi.versionCode);
					nativeInfo.put("packageName", pi.packageName);
					nativeInfo.put("versionName", pi.versionName);
					String path = s_instance.getApplicationInfo().sourceDir;
					System.out.println("<<<<<<<<<>>>>>>>>>>>>>>"+path);
					nativeInfo.put("apkPath", path);
					nativeInfo.put("appID", "YOUR_PAY_APP_ID");
					nativeInfo.put("updateUrl", SysConstant.UPDATE_URL);
					ApplicationInfo appInfo = s_instance.getBaseContext().getPackageManager() .getApplicationInfo(s_instance.getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
					// metaData is null when the manifest declares no meta-data; the
					// NullPointerException is caught below, and channelId and dservice are then
					// missing.
					nativeInfo.put("channelId", appInfo.metaData.getString("qd")); //获得渠道号
					// The dservice key appears only when the flag is true, and then holds the
					// string "1"; otherwise it is absent.
					if (appInfo.metaData.getBoolean("dservice")){
						nativeInfo.put("dservice", "1");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				nativeInfo.put("extPlatform", 1);
				String result = AUtils.hashMapToJson(nativeInfo);
				Log.d("NativeInterFace", "------------------------------------------------return nativeInfo:"+result);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, result);
				// Released right after the call, so this handle must not be reused by Lua.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
			
		});
		
	}
	
	/**
	 * Reads the channel text from a source chosen by operator: operator 1 and any unlisted
	 * operator read the class-loader resource, while 2 and 4 read asset files. Only operators 1, 2
	 * and 4 set ret, so for example operator 0 opens the file but still returns "". A missing
	 * stream or any exception also yields "".
	 */
	public static String getChannelId()
	{
		String ret = "";
		int op = TradeMgr.getOperator();
		InputStream inputStream = null;
		try {
			
			if(op == 1){
				inputStream = s_instance.getClass().getClassLoader().getResourceAsStream("mmiap.xml");
			}else if(op ==2 ){
				inputStream = s_instance.getAssets().open("premessable.txt");
			}else if(op == 4){
				inputStream = s_instance.getAssets().open("egame_channel.txt");
			}else{
				inputStream = s_instance.getClass().getClassLoader().getResourceAsStream("mmiap.xml");
			}
			if(inputStream != null){
				StringBuilder sb = new StringBuilder();
				BufferedReader bfReader = new BufferedReader(new InputStreamReader(inputStream));
		        // readLine drops line breaks, so a file with lines "ab" and "cd" is joined as
		        // "abcd".
		        while (bfReader.ready()) {				
		        	sb.append(bfReader.readLine());			
		        }
		        bfReader.close();
		        
		        if(op == 1 ){
		        	// "<channel>" is 9 characters long, so "<channel>123</channel>" yields "123".
		        	// Without the closing tag, substring throws and "" is returned.
		        	ret = sb.substring(sb.indexOf("<channel>") + 9,sb.indexOf("</channel>"));		        	
		        }else if(op == 2 || op ==4){
		        	ret = sb.toString();
		        }
			}
		}catch (Exception e) {
		}
		return ret;
	}
	
	/**
    * 检测磁盘空间是否足够
    * @param availableSpare 需要的磁盘空间
    */
   public static int checkAvailableBlock(int availableSpare)
   {
		// Both values are in bytes and are compared against the int argument, which is widened to
		// long.
		long sd = readSDCard();
		long sys = readSystem();
		
		// Returns 0 only when neither the SD card nor internal storage has availableSpare
		// bytes free. For example, needing 5000000 with 4096000 and 8000000 free gives 1.
		if(sd < availableSpare && sys < availableSpare){
		return 0;
		}else{
			return 1; 
		}
   }
   
	/**
	 * 读取手机内部SDCard可用存储空间
	 */
	public static long readSystem(){
		// Free bytes on the data partition are available blocks times block size, e.g. 1000 blocks
		// of 4096 bytes give 4096000. The logs show KB, but the return value is in bytes.
		File root = Environment.getDataDirectory();
		StatFs sf = new StatFs(root.getPath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		Log.d("", "block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
		Log.d("", "可用的block数目：:"+ availCount+",可用大小:"+ availCount*blockSize/1024+"KB");
		return availCount*blockSize;
	}
	
	/**
	 * 读取外置SDCard可用存储空间
	 */
	public static long readSDCard(){
		// Returns 0 when the card is not mounted, so checkAvailableBlock then depends on internal
		// storage alone.
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)){
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			Log.d("", "block大小:"+ blockSize+",block数目:"+ blockCount+",总大小:"+blockSize*blockCount/1024+"KB");
			Log.d("", "可用的block数目：:"+ availCount+",剩余空间:"+ availCount*blockSize/1024+"KB");
			return availCount*blockSize;
		}
		return 0;
	}
	
	
	public static void gamePause()
	{
		
	}
	
	/**
	 * Starts the package installer only when the file exists and its signature matches the
	 * installed app; in the other two cases it just logs and returns.
	 */
	public static void updateAppVersion(String path)
	{
		Log.d(TAG,path);
		File f = new File(path);
    	if(!f.exists())
    	{
    		Log.d(TAG,"file not exists");
    	}else if(!isSignedLikeInstalledApp(f))
    	{
    		Log.d(TAG,"package signature does not match installed app");
    	}else
    	{
	    	Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://"+f.toString()),
					"application/vnd.android.package-archive");
			// The base context is not an Activity, so the new-task flag is needed to start an
			// activity from it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			s_instance.getBaseContext().startActivity(intent);
			Log.d(TAG,"---------------------------------------------------ExitGame!");
    	}
	}
	
	/**
	 * Returns true only when the archive parses, has the installed app's package name and has at
	 * least one signature, and both signature arrays are equal element by element in the same
	 * order. Any exception gives false.
	 */
	private static boolean isSignedLikeInstalledApp(File apk)
	{
		try {
			PackageManager pm = s_instance.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(s_instance.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || installed == null || !installed.packageName.equals(archive.packageName)) {
				return false;
			}
			Signature[] archiveSigs = archive.signatures;
			Signature[] installedSigs = installed.signatures;
			if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
				return false;
			}
			return Arrays.equals(archiveSigs, installedSigs);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static void openLink(String url)
	{
		// Opens the URL with whatever app handles ACTION_VIEW, on the calling thread.
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		s_instance.startActivity(i);
	}
	
	/**
	 * Replies with imsi, imei and operator from TradeMgr. A non-empty IMSI is saved in the
	 * "gameConf" preferences, and an empty one is replaced by the saved value, so the last IMSI
	 * seen still reaches Lua when none is read now. The imei value is not cached this way.
	 */
	public static void getImsi(final int luaCallbackFunction)
	{
		s_instance.runOnGLThread(new Runnable(){

			@Override
			public void run() {
				HashMap<String, Object> nativeInfo = new HashMap<String, Object>();
				String imsi = TradeMgr.getImsi();
				String imei = TradeMgr.getImei();
				SharedPreferences sp = s_instance.getSharedPreferences("gameConf", Context.MODE_PRIVATE);
				if("".equals(imsi)){
					imsi = sp.getString("imsi", "");
				}else{
					sp.edit().putString("imsi", imsi).commit();
				}
				nativeInfo.put("imsi", imsi);
				nativeInfo.put("imei",imei);
				nativeInfo.put("operator",TradeMgr.getOperator());
				String result = AUtils.hashMapToJson(nativeInfo);
				Log.d("NativeInterFace", "------------------------------------------------return nativeInfo:"+result);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, result);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
			}
			
		});
		
	}
	
	/**
	 * chargeInfo is parsed as "key,value" pairs separated by ";", and pieces that do not split
	 * into exactly two parts are skipped. For example, "a,1;b;c,2,3" sends only a=1. On success
	 * Lua gets the response body unchanged; on failure it gets {"result":1,"error":...}.
	 */
	public static void doHttpPost(String url,String chargeInfo,final int luaCallbackFunction)
	{
		AsyncHttpClient client = new AsyncHttpClient();
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String response) {
				System.out.println("send success");
				callback(response);
			}

			@Override
			public void onFailure(Throwable e) {
				System.out.println("send failed");
				HashMap<String, Object> hms = new HashMap<String, Object>();
				hms.put("result", 1);
				hms.put("error", e.toString());
				callback(AUtils.hashMapToJson(hms));
			}
			
			// Both outcomes end here, so the Lua handle is called and released once on the GL
			// thread whichever way the request finishes.
			private void callback(final String ret)
			{
				s_instance.runOnGLThread(new Runnable(){

					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, ret);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
					}
					
				});
			}
		};
		
		RequestParams params = new RequestParams();
		if(!"".equals(chargeInfo))
		{
			String[] datas = chargeInfo.split(";");
			for(int i=0;i<datas.length;i++)
			{
				String[] kvs = datas[i].split(",");
				if(kvs.length==2)
				{
					System.out.println(kvs[0]+kvs[1]);
					params.put(kvs[0], kvs[1]);
				}
			}
		}
		
		// The timeout is 4000 milliseconds.
		client.setTimeout(4000);
		client.post(url, params, handler);
	}
	
	public static void exitGame(int exitParam)
	{
		s_instance.onExit(exitParam);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void copyFromClipboard(final int luaCallback)
	{
		// The clipboard is read on the UI thread, and the reply is then posted back to the GL
		// thread.
		s_instance.runOnUiThread(new Runnable(){
			
			// Kept as a field of the task so the nested GL-thread task can read the value set
			// here.
			String ret = "";

			@Override
			public void run() {
				try
				{
					// The comparison is strictly greater, so API 11 itself takes the legacy text
					// clipboard branch.
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						ClipboardManager clipboard = (ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
						if(clipboard.hasPrimaryClip()) {
							ClipData clip = clipboard.getPrimaryClip();
							// Takes the last item of the clip, e.g. index 2 of a three-item clip.
							ClipData.Item in = clip.getItemAt(clip.getItemCount() - 1);
							ret = in.coerceToText(s_instance).toString();
						}
					} else {
						android.text.ClipboardManager clipboard = (android.text.ClipboardManager) s_instance.getSystemService(Context.CLIPBOARD_SERVICE);
						// A null getText() throws here, and the catch below then leaves ret as "".
						ret = clipboard.getText().toString();
					}
				}catch(Exception e)
				{
					// An exception leaves ret as "".
					e.printStackTrace();
				}
				s_instance.runOnGLThread(new Runnable(){

					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, ret);
						Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
					}
					
				});
			}
			
		});
	}
	
	public static void setPreferences(final String sharelist,final String key,final String value)
	{
		// Saves one string under key in the named private preferences file and sends no reply to
		// Lua.
		s_instance.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try
				{
					// commit writes synchronously on the UI thread.
					SharedPreferences share = s_instance.getSharedPreferences(sharelist, Context.MODE_PRIVATE);
					share.edit().putString(key, value).commit();
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			
		});
	}
	
	public static void makeCall(final String phoneNumber)
	{
		s_instance.runOnUiThread(new Runnable(){
			
			@Override
			public void run() {
				
				// The Handler is created on the UI thread, so the call intent is started there one
				// second (1000 ms) later.
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phoneNumber));
						s_instance.startActivity(intent);
					}
					
				}, 1000);
				
			}
			
		});
		
	}
	
}
