/*
 * Polls a notice endpoint built from the GM_URL meta-data and turns the replies into status-bar
 * notifications. A timer fires every 30 minutes after a 10-second delay. Each tick records whether
 * the app is running, posts an online (type 1) and an offline (type 0) request, then shows at most
 * one notice. A valid online message takes priority; otherwise, when the app is idle and more than
 * 61 minutes have passed since the last offline notice, a message is chosen by hours since the app
 * was last seen running and by clock-time windows. Configs and counters persist in the
 * noticeService preferences.
 */
package com.dordavex.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.dordavex.kaixin.AUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotiService extends Service {

    /**
     * 61 minutes = 3660; it is compared against lastOffTime, which is also kept in seconds.
     */
    private static final long OFFLINE_INTERVAL = 61 * 60l; // 秒数
    /**
     * 30 minutes = 1,800,000, used as the timer period.
     */
    private static final int SERVER_TIME_INTERVAL = 30 * 60 * 1000; //毫秒数
    public static final String TAG = NotiService.class.getName();
    /**
     * Replaced in onCreate by the appName meta-data; the literal remains only when the lookup
     * throws before reaching it.
     */
    private static String title = "开心宝贝";
    /**
     * 定时任务
     */
    private Timer messageCheckTimer;


    private SharedPreferences prefs;

    String noticeUrl;

    /**
     * Refreshed on every tick; read by showOnLineNotice and by the offline branch.
     */
    private boolean isRuning = false;// 应用程序是否在运行

    /**
     * Static and in seconds; initOfflineMsg reloads it from LAST_OFF_TIME, so the 61-minute gap
     * holds across service restarts.
     */
    private static long lastOffTime = 0; // 上次离线通知时间

    private OnLineMsg onLineMsg;

    /**
     * Version of the offline config in use. It is sent with type 0 requests and compared with the
     * server's ver to decide whether to replace the config.
     */
    int ver = 0;

    /**
     * Default offline config, used when the preferences hold none: check-point windows as HHMM
     * pairs t1..t2, and messages keyed by min..max hours since the app was last seen running.
     */
    String json = "{\"type\":0,\"ver\":0,\"checkPoints\":[{\"t1\":830,\"t2\":930},{\"t1\":2000,\"t2\":2100}],\"msgList\":[{\"min\":0,\"max\":6,\"msg\":\"超人，才没见一会儿，我就想你啦^_^。\"},{\"min\":7,\"max\":10,\"msg\":\"好多怪兽啊，超人快来教训它们！\"},{\"min\":11,\"max\":24,\"msg\":\"超人，您的体力满了，赶紧上来打怪兽吧。\"},{\"min\":25,\"max\":48,\"msg\":\"超人，你在吗，怪兽又来欺负我，快来消灭它们。\"},{\"min\":49,\"max\":72,\"msg\":\"您都好久没来看人家了，晚上寂寞好想好想你。\"},{\"min\":73,\"max\":99999,\"msg\":\"怪兽四处做恶，超人你的枪枪生锈了吗\"}]}";

    /**
     * Filled only by initOfflineMsg. checkPoints holds HashMap<String,Integer> entries with t1/t2,
     * and msgList holds HashMap<String,Object> entries with Integer min/max and a String msg;
     * showOffLineNotice casts back to these types.
     */
    private ArrayList<Object> checkPoints = new ArrayList<Object>();
    private ArrayList<Object> msgList = new ArrayList<Object>();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            prefs = getBaseContext().getSharedPreferences("noticeService", MODE_PRIVATE);

            ApplicationInfo appInfo = getBaseContext().getPackageManager().getApplicationInfo(getBaseContext().getPackageName(), PackageManager.GET_META_DATA);
            noticeUrl = appInfo.metaData.get("GM_URL").toString() + "/msg_push/notice.php";
            title = appInfo.metaData.get("appName").toString();

            System.out.println(title);

            // The cached offline config, or the built-in default on first run.
            String jsonStr = prefs.getString("OFFLineMsg", json);
            initOfflineMsg(new JSONObject(jsonStr));


            // The online config is optional; an empty string leaves onLineMsg null, so no online
            // notice is shown until the server sends one.
            String onlineStr = prefs.getString("OnLineMsg", "");
            if(!"".equals(onlineStr)) {
                initOnlineMsg(new JSONObject(onlineStr));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Started outside the try, so the timer runs even when setup fails; if the GM_URL lookup
        // failed, noticeUrl stays null and checkServerMessage sends nothing.
        checkTimer();

        Log.d(TAG, "--------------------------------------------------- Create NotificationService~");

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "--------------------------------------------------- Create onDestroy~");
        messageCheckTimer.cancel();
        stopSelf();
        super.onDestroy();
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        Log.d(TAG, "--------------------------------------------------- Create unbindService~");
        super.unbindService(conn);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "--------------------------------------------------- Start Command~");
        return Service.START_STICKY;
    }

    /**
     * 开启定时检查消息
     */
    private void checkTimer() {
        if (messageCheckTimer == null) {
            messageCheckTimer = new Timer();
            messageCheckTimer.schedule(new ServerMessageCheckTask(), 10 * 1000, SERVER_TIME_INTERVAL);

        }
    }

    /**
     * 定时检查服务器消息
     */
    class ServerMessageCheckTask extends TimerTask {
        @Override
        public void run() {

            Log.d(TAG, "--------------------------------------------------- Create ServerMessageCheckTask~");
            // While the app is running, LAST_ONLINE_TIME is stamped in milliseconds;
            // showOffLineNotice measures idle hours from this stamp.
            isRuning = AUtils.checkAppIsRuning(getBaseContext(), getBaseContext().getPackageName());
            if (isRuning) {
                prefs.edit().putLong("LAST_ONLINE_TIME", System.currentTimeMillis()).commit();
            }

            // Both requests are asynchronous, and their replies reach dealResp through the
            // handler, so the checks below may still use the config from before this tick.
            checkServerMessage(1);
            checkServerMessage(0);
            // At most one notification per tick: the offline path runs only when no online notice
            // was shown, the app is not running, and more than 3660 s have passed since the last
            // offline notice.
            if (!showOnLineNotice()) {
                long nowTime = System.currentTimeMillis() / 1000l;
                if (!isRuning && nowTime - lastOffTime > OFFLINE_INTERVAL) {
                    if (showOffLineNotice()) {
                        lastOffTime = nowTime;
                        // lastOffTime moves forward only when a notice was actually sent, so a
                        // tick outside every check-point window does not restart the 61-minute
                        // wait.
                        prefs.edit().putLong("LAST_OFF_TIME", lastOffTime).commit();
                    }
                }
            }
        }
    }

    protected boolean showOffLineNotice() {
        Calendar cal = Calendar.getInstance();
        // Clock time as HHMM, e.g. 20:35 gives 2035, the same format as t1/t2 in checkPoints.
        int nowTime = cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE);
        long lastTime = prefs.getLong("LAST_ONLINE_TIME", 0);
        // With no record yet, the current time is stored as the last online time, so interval
        // starts at 0.
        if(lastTime == 0) {
            lastTime = System.currentTimeMillis();
            prefs.edit().putLong("LAST_ONLINE_TIME", lastTime).commit();
        }
        // Whole hours since the app was last seen running, truncated: 7,199,999 ms gives 1.
        int interval = (int)((System.currentTimeMillis() - lastTime) / (3600 * 1000));
        int count1 = checkPoints.size();
        int count2 = msgList.size();

        if(count1 == 0 || count2 == 0) {
            return false;//数据异常,不需要通知
        }
        boolean checkFlag = false;
        for(int i = 0; i < count1;i++) {
            HashMap<String, Integer> item = (HashMap<String, Integer>)checkPoints.get(i);
            int t1 = item.get("t1");
            int t2 = item.get("t2");
            // Both ends are inclusive: the default window 2000..2100 matches from 20:00 to 21:00.
            if(nowTime >= t1 && nowTime <= t2) {
                checkFlag = true;
                break;
            }
        }

        if(!checkFlag) return false;//没有符合时间,不需要通知


        // The first message whose min..max range contains interval wins, so list order matters
        // when ranges overlap; e.g. interval 30 picks the 25..48 entry of the default config.
        for(int i = 0; i < count2;i++) {
            HashMap<String, Object> item = (HashMap<String, Object>)msgList.get(i);
            int min = (Integer)item.get("min");
            int max = (Integer)item.get("max");
            if(interval >= min && interval <= max) {
                sendNotification((String)item.get("msg"));
                return true;
            }
        }
        // No range matched, so nothing was shown and the caller leaves lastOffTime unchanged.
        return false;
    }

    private void initOfflineMsg(JSONObject json) {
        try {
            // The lists are cleared first; if parsing throws partway, they stay partly filled and
            // ver keeps its old value, so the next type 0 request still sends the old version.
            checkPoints.clear();
            JSONArray points = json.getJSONArray("checkPoints");
            for(int i = 0; i < points.length(); i++) {
                JSONObject item = (JSONObject)points.get(i);
                HashMap<String,Integer> tmp = new HashMap<String, Integer>();
                tmp.put("t1", item.getInt("t1"));
                tmp.put("t2", item.getInt("t2"));
                checkPoints.add(tmp);
                System.out.println(item.getInt("t1") + ":" + item.getInt("t2"));
            }

            msgList.clear();
            JSONArray msgs = json.getJSONArray("msgList");
            for(int i = 0; i < msgs.length(); i++) {
                JSONObject item = (JSONObject)msgs.get(i);
                HashMap<String,Object> tmp = new HashMap<String, Object>();
                tmp.put("min", item.getInt("min"));
                tmp.put("max", item.getInt("max"));
                tmp.put("msg", item.getString("msg"));
                msgList.add(tmp);
                System.out.println(item.getInt("min") + ":" + item.getInt("max"));
            }

            ver = json.getInt("ver");
            // Re-read here so the static field matches the stored value after a restart.
            lastOffTime = prefs.getLong("LAST_OFF_TIME", 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean initOnlineMsg(JSONObject json) {
        try {
            // A reply without an id clears the current online message; the method still returns
            // false, so the cached OnLineMsg string in the preferences is not overwritten.
            if(!json.has("id")) {
                onLineMsg = null;
            } else {
                int id = json.getInt("id");
                // Only a new id replaces the message; a repeated id keeps the local lastTime and
                // times counters rather than resetting them from the server copy.
                if(onLineMsg == null || id != onLineMsg.id) {
                    onLineMsg = new OnLineMsg();
                    onLineMsg.setValues(json);
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Type 0 replaces the offline config only when ver differs, and type 1 goes through
     * initOnlineMsg. The raw reply is cached only when it was applied, so onCreate restores the
     * same state.
     */
    private void dealResp(String resp) {
        System.out.println("resp:" + resp);
        try {
            JSONObject retObj = new JSONObject(resp);
            int type = retObj.getInt("type");
            if(type == 0) {
                if(retObj.has("ver") && retObj.getInt("ver") != ver) {
                    initOfflineMsg(retObj);
                    prefs.edit().putString("OFFLineMsg", resp).commit();
                }
            } else if(type == 1) {
                if(initOnlineMsg(retObj)) {
                    prefs.edit().putString("OnLineMsg", resp).commit();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 向远程的http服务器获取消息
     */
    protected void checkServerMessage(int type) {
        try {
            if (noticeUrl != null) {
                RequestParams params = new RequestParams();
                if (type == 0) { // app未启动检查api
                    params.put("type", "0");
                    params.put("ver", String.valueOf(ver));
                } else { // app运行时检查
                    params.put("type", "1");
                    // 0 is sent when no online message is held.
                    params.put("id", String.valueOf(onLineMsg == null ? 0 : onLineMsg.id));
                }
                AsyncHttpClient client = new AsyncHttpClient();
                AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // Replies of five characters or fewer are ignored without parsing.
                        if (response.length() > 5) {
                           dealResp(response);
                        }
                    }

                    @Override
                    public void onFailure(Throwable c, String str) {
                        System.out.println("fail:" + c.toString());
                    }
                };
                client.post(noticeUrl, params, handler);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean showOnLineNotice() {
        if (onLineMsg == null) return false;
        if (onLineMsg.maxTime <= onLineMsg.times) { // 已经达到最大通知次数
            return false;
        }
        // Seconds: the same unit as startTime, endTime, lastTime and interval.
        long now = System.currentTimeMillis() / 1000;
        if (now < onLineMsg.startTime || now > onLineMsg.endTime) { // 不在通知时间段内
            return false;
        }
        if ((int) (now - onLineMsg.lastTime) < onLineMsg.interval) { //离上次通知的间隔时间 < 设置的间隔时间
            return false;
        }
        if (isRuning && !onLineMsg.showInRunning) {// app运行时,不弹窗
            return false;
        }

        // An empty points list allows any hour. Otherwise the hour of day (0-23) must equal one of
        // the entries, e.g. points 9,21 allow 9:00-9:59 and 21:00-21:59.
        if(onLineMsg.points.size() > 0) {
            Calendar cal = Calendar.getInstance();
            int nowTime = cal.get(Calendar.HOUR_OF_DAY);

            boolean checkFlag = false;
            for(int i = 0; i < onLineMsg.points.size();i++) {
                int t = onLineMsg.points.get(i);
                if(nowTime == t) {
                    checkFlag = true;
                    break;
                }
            }
            if(!checkFlag) return false;
        }

        sendNotification(onLineMsg.msg);
        try {
            // The updated counters are written back as the cached OnLineMsg, so maxTime and
            // interval keep working across restarts; the send still counts as shown if saving
            // throws.
            onLineMsg.lastTime = now;
            onLineMsg.times = onLineMsg.times + 1;
            prefs.edit().putString("OnLineMsg", onLineMsg.toJson()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    private void sendNotification(String msg) {
        // With no launch intent for the package, no notification is built.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        if(intent == null) return;
        Notification notice = new Notification(getBaseContext().getApplicationInfo().icon, msg, System.currentTimeMillis());

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent, refreshing its
        // extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notice.ledARGB = 0xffffff;
        notice.ledOnMS = 300;
        notice.ledOffMS = 1000;
        notice.flags |= Notification.FLAG_SHOW_LIGHTS;//设置通知显示的参数
        notice.flags |= Notification.FLAG_AUTO_CANCEL;

        notice.defaults |= Notification.DEFAULT_SOUND;

        notice.setLatestEventInfo(getBaseContext(), title, msg, pendingIntent);
        NotificationManager manager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used for every notice, so each new notification replaces the previous one.
        manager.notify(0, notice);
    }

    /**
     * Holds one server-defined online notice plus its local counters; toJson writes the same keys
     * that setValues reads, with points as a comma-separated string.
     */
    class OnLineMsg {
        private int id; // 消息id
        private String msg; //消息
        private long startTime; // 消息显示开始时间
        private long endTime; // 消息结束显示时间
        private int interval; // 消息时间间隔
        private int maxTime; // 最大消息通知次数
        private boolean showInRunning; // 应用程序运行中时是否显示通知
        private long lastTime = 0; // 上次通知时间
        private int times = 0; // 现在通知次数

        /**
         * Hours of the day in which the notice may fire; an empty list means any hour.
         */
        private ArrayList<Integer> points = new ArrayList<Integer>();

        protected String toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("startTime", startTime);
            json.put("endTime", endTime);
            json.put("interval", interval);
            json.put("maxTime", maxTime);
            json.put("showInRunning", showInRunning);
            json.put("lastTime", lastTime);
            json.put("times", times);
            json.put("msg", msg);
            // When points is empty the key is left out; on reload, setValues' getString then
            // throws after every other field is set, and the catch leaves points empty, which
            // still means any hour.
            if(points.size() > 0) {
                StringBuffer buf = new StringBuffer();
                for(int i = 0; i < points.size();i++) {
                    if(buf.length() > 0) {
                        buf.append(",");
                    }
                    buf.append(points.get(i));
                }
                json.put("points", buf.toString());
            }
            return json.toString();
        }
        protected void setValues(JSONObject json) {
            try {
                id = json.getInt("id");
                startTime = json.getLong("startTime");
                endTime = json.getLong("endTime");
                interval = json.getInt("interval");
                maxTime = json.getInt("maxTime");
                showInRunning = json.getBoolean("showInRunning");
                msg = json.getString("msg");
                // lastTime and times are optional, so a fresh server reply starts both at 0 while
                // a cached copy restores its counters.
                if(json.has("lastTime")) {
                    lastTime = json.getLong("lastTime");
                }
                if(json.has("times")) {
                    times = json.getInt("times");
                }

                String pointStr = json.getString("points");
                if(!"".equals(pointStr)) {
                    // E.g. "9,21" yields points [9, 21]; a non-numeric entry throws, and no
                    // further entries are added.
                    String[] tmps = pointStr.split(",");
                    for(int i = 0; i < tmps.length;i++) {
                        int t = Integer.valueOf(tmps[i]);
                        points.add(t);
                    }
                }
                System.out.println("json:" + this.toJson());
            }catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
