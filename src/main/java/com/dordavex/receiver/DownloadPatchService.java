/*
 * Downloads a patch archive in the background, from a URL built from the GM_URL manifest
 * meta-data, into a patch folder on external storage or in app data. onCreate runs init to read
 * the stop preference and set both paths, then checkTask starts a DownloadTask unless ver.txt
 * already exists. A timer then polls the task every two seconds, stops the service once the task
 * reports finished, and passes the STOP_DOWN_SERVICE preference on while it runs. The download
 * itself runs on the task's own thread; onDestroy cancels the timer and asks the task to stop.
 */
package com.dordavex.receiver;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.utils.PSNetwork;

public class DownloadPatchService extends Service {

    /**
     * Static, so the URL and folder set by init are shared by every instance of this service in
     * the process; both stay empty until init succeeds.
     */
    private static String urlStr = "";
    private static String basePath = "";

    private Timer checkTimer;
    /**
     * Set by checkTask and cleared by the timer thread once the download ends; null means no
     * download is active.
     */
    DownloadTask task = null;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        super.unbindService(conn);
    }

    @Override
    public void onCreate() {
        System.out.println("aaaaaaaaaaaaaabbbbbbbbbb");
        super.onCreate();
        // A false result (stop preference set, or the manifest lookup failed) ends the service
        // before any download or timer is created.
        if(init()) {
            checkTask();
        } else {
            System.out.println("stop.............");
            stopSelf();
        }
    }
    private boolean init(){
        System.out.println("aaaaaaaaaaaaaaccccccccccc");
        SharedPreferences prefs = getBaseContext().getSharedPreferences("gameConf", MODE_PRIVATE);
        // The STOP_DOWN_SERVICE flag in the gameConf preferences disables the service entirely;
        // the timer reads it again on every tick.
        boolean stopFlag = prefs.getBoolean("STOP_DOWN_SERVICE", false);
        System.out.println(stopFlag);
        if(stopFlag) return false;

        PSNetwork.init(getBaseContext());


        try {
            ApplicationInfo appInfo = getBaseContext().getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);

            // A missing GM_URL entry throws here and is caught below, so init returns false; a
            // GM_URL of X gives the URL X/subpkg/patch.zip.
            urlStr = appInfo.metaData.get("GM_URL").toString() + "/subpkg/patch.zip";
            getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
            String packageName = appInfo.packageName;
            // Without mounted external storage the files folder under app data is used; either way
            // the package name and /patch/ are appended, e.g. <external root>/<package>/patch/.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                basePath = Environment.getDataDirectory() + "/data/" + packageName + "/files/";
            } else {
                basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            }
            basePath += packageName + "/patch/";

            File file = new File(basePath);
            // The folder must exist before DownloadTask opens patch.zip inside it with a
            // RandomAccessFile.
            if(!file.exists()) {
                file.mkdirs();
            }

            System.out.println(urlStr);
            System.out.println(basePath);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (checkTimer != null) checkTimer.cancel();
        if (task != null) task.setStopFlag(true);
        stopSelf();
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and resumes the download from the size of the partial file.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        return Service.START_STICKY;
    }

    private void checkTask() {
        System.out.println(basePath + "ver.txt");
        // If ver.txt is present in the patch folder, the service stops without downloading
        // anything.
        File file = new File(basePath + "ver.txt");
        if(!file.exists()) {
            System.out.println("not exist...");
            task = new DownloadTask(urlStr, basePath + "patch.zip");
            task.start();
            checkTimer();
        } else {
            System.out.println("stop 2.............");
            stopSelf();
        }
    }

    /**
     * 开启定时检查下载任务
     */
    private void checkTimer() {
        if (checkTimer == null) {
            checkTimer = new Timer();
            // First check after 2 s, then every 2 s; the null check keeps a second call from
            // starting another timer.
            checkTimer.schedule(new DownloadCheckTask(), 2000, 2000);

        }
    }

    /**
     * 定时检查下载任务状态
     */
    class DownloadCheckTask extends TimerTask {
        @Override
        public void run() {
            System.out.println("timer task.....");
            // isFinished is also true after an exception or a stop request, so the service stops
            // in those cases as well as on completion.
            if (task != null && task.isFinished()) {
                System.out.println("task is finished: " + task.isFinished());
                System.out.println("stop.............");
                if (!task.isInterrupted()) {
                    System.out.println("task interrupt...");
                    task.interrupt();
                    task = null;
                }
                // Cancels only this TimerTask; stopSelf then leads to onDestroy, which cancels the
                // Timer itself.
                cancel();
                stopSelf();
            } else if (task != null) {
                SharedPreferences prefs = getBaseContext().getSharedPreferences("gameConf", MODE_PRIVATE);
                boolean stopFlag = prefs.getBoolean("STOP_DOWN_SERVICE", false);
                System.out.println(stopFlag);
                // Only a true flag is passed on; clearing the preference later does not restart a
                // stopped task.
                if(stopFlag) task.setStopFlag(stopFlag);
            }
        }
    }
}
