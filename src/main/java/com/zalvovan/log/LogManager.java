/*
 * Collects game log events, stamps each with shared device, session and channel fields, and posts
 * them as a gzip-compressed JSON batch to the session's log URL. addGameLogData sends one event at
 * once, while saveGameLogData only writes the event to QueueFile for later delivery. Any failed
 * send is copied with a retry count and reason and written to QueueFile. The repeating task built
 * by makeLogTimer drains that queue once a minute in batches of up to five, sending them through
 * the same path. In this class, queued entries are read back only by the task that makeLogTimer
 * schedules.
 */
package com.zalvovan.log;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public class LogManager {
    static final Object lock = new Object();
    public static final String PREFS_NAME = "GAME_LOG_DATA";
    public static final String PREFS_KEY = "GAME_LOG_DATA_KEY";
    public static final String PREFS_FAIL_COUNT = "GAME_LOG_FAIL_COUNT";

    private static final String TAG = "LogManager";

    private final int SEND_LOG_COUNT = 5;   // 큐 파일에 존재하는 South Log 수집 후 전송 갯수
    private final long SEND_LOG_LIMIT_MEMORY = 2;   // 큐 파일에 존재하는 South Log 수집을 확인하는 최소한의 남은 메모리 용량 (in MBytes)
    /**
     * Daemon timer shared by every makeLogTimer call; task holds the currently scheduled drain
     * task, and it is replaced under timer_lock so a new call can cancel the old one first.
     */
    private Timer timer;
    private TimerTask task;
    static final Object timer_lock = new Object();

    /**
     * The timer runs as a daemon thread, so a pending drain does not keep the process alive.
     */
    protected LogManager(){
        timer = new Timer("ZalvovanSLog", true);
    }

    private Context getContext(){
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * The holder class is initialized on the first getInstance call, so the single LogManager is
     * created lazily and once, with JVM class initialization giving the thread safety.
     */
    public static LogManager getInstance(){
        return LogManagerHolder.instance;
    }

    private static class LogManagerHolder {
        static final LogManager instance = new LogManager();
    }

    /**
     * Replaces any previous drain task with a new one and schedules it to run one minute from now
     * and then every minute. Calling it again cancels the old task, so only the latest task keeps
     * firing.
     */
    public void makeLogTimer(){

        synchronized (timer_lock) {

            if(task!=null){
                task.cancel();
            }
            task = new TimerTask() {
                @Override
                public void run() {

                    Context context = getContext();
                    if( null==context ){
                        Log.e(TAG, "It is the time to saved log. but context is null");
                    }else {

                        // The size is read once, and the loop below polls at most that many times,
                        // so entries added during this run wait for a later tick.
                        int queueFileLogSize = QueueFile.getInstance().size();

                        if (0 == queueFileLogSize) {
                            Log.v(TAG, "It is the time to saved log. but saved fail log is null or empty");
                        } else {
                            // 큐 파일에 South Log가 존재하면 전송
                            Runtime runtime = Runtime.getRuntime();
                            // The remaining heap headroom: max minus the
                            // part of the current heap in use. For example, max 256 MB, total 100
                            // MB and free 20 MB give 176 MB.
                            long remainMemoryMB = (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1048576;

                            // At least 2 MB of headroom is needed before entries are loaded; with
                            // 1 MB left the tick only logs, and the queue is untouched.
                            if (SEND_LOG_LIMIT_MEMORY <= remainMemoryMB) {
                                // Collected entries are sent as one batch; if it fails, the
                                // failure callback writes them back to the queue with retry
                                // fields, so a later tick can pick them up again.
                                List<Map<String, Object>> gameLogDataList = new ArrayList<>();

                                // South Log 수집
                                QueueFile queueFile = QueueFile.getInstance();
                                for (int i = 0; i < queueFileLogSize; ++i) {
                                    try {
                                        // A null poll is skipped, and an exception stops
                                        // collecting, but whatever was gathered so far is still
                                        // sent.
                                        JSONObject jsonObject = queueFile.poll();
                                        if (jsonObject != null) {
                                            Map<String, Object> map = Utils.toMap(jsonObject);
                                            gameLogDataList.add(map);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }

                                    // At most 5 entries go out per tick, so a large backlog drains
                                    // over several ticks. Null polls do not count toward the 5.
                                    if (SEND_LOG_COUNT == gameLogDataList.size() )
                                        break;
                                }

                                // South Log 전송
                                sendGameLogListToServer(context, gameLogDataList);
                            } else {
                                Log.v(TAG, "It is the time to saved log. but remainMemoryMB : " + remainMemoryMB);
                            }
                        }
                    }
                }
            };
        }

        long minute = 1;
        // 1000 * 60 * 1 gives 60000 ms, used both as the initial delay and as the period.
        long interval = 1000 * 60 * minute;
        Log.v(TAG, "getSendGameLogDataIntervalMin : " + minute);

        // schedule uses fixed-delay timing, so a slow run pushes the next one back; it throws
        // IllegalStateException if the timer has been cancelled, and that is only printed here.
        try {
            timer.schedule(task, interval, interval);
        }catch (IllegalStateException e){
            e.printStackTrace();
        }
    }


    /**
     * Merges the common fields into the caller's map in place and sends it straight away as a
     * one-entry batch, bypassing the queue; only a failed send puts it into QueueFile. A null
     * context or map is logged and dropped.
     */
    public void addGameLogData(Map<String, Object> gameLogData){

        Context currentContext = getContext();

        if( null==currentContext ){
            Log.e(TAG,"addGameLogData. context is null");
        }else if( null==gameLogData ){
            Log.e(TAG,"addGameLogData. gameLogData is null");
        } else {
            Log.v(TAG, "addGameLogData . gameLogData : " + gameLogData);

            // Because putAll runs after the caller filled the map, a caller key with the same name
            // as a common field, such as I_PID, is overwritten.
            Map<String, Object> commonDescription = getCommonLog();
            gameLogData.putAll(commonDescription); // 공통 필드와 커스텀 로그 추가

            List<Map<String, Object>> gameLogDatas = new ArrayList<>();

            gameLogDatas.add(gameLogData);

            // 게임로그 전송
            sendGameLogListToServer(currentContext, gameLogDatas);
        }
    }

    /**
     * Writes each map to QueueFile as JSON; a map that fails conversion or writing is skipped, and
     * the rest still go in. It is synchronized on the instance, like saveGameLogData, so these two
     * methods do not write to the queue at the same time.
     */
    private synchronized void addGameLogDataList(Context context, List<Map<String, Object>> gameLogDatas) {
        Log.v(TAG,"addGameLogDataList.");

        if( null==context){
            Log.e(TAG,"addGameLogDataList. context is null");
        }else if( null==gameLogDatas || 0==gameLogDatas.size() ){
            Log.v(TAG,"addGameLogDataList. gameLogDatas is null or empty");
        }else{
            QueueFile queueFile = QueueFile.getInstance();
            for (Map<String, Object> map : gameLogDatas) {
                try {
                    JSONObject jsonObject = (JSONObject)Utils.toJSON(map);
                    queueFile.add(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores one event for the timer task to send later instead of sending now; an empty map is
     * rejected as well as a null one.
     */
    public synchronized void saveGameLogData(Context context, Map<String, Object> gameLogData) {
        if( null==gameLogData || 0==gameLogData.size() ){
            Log.e(TAG,"saveGameLogData. gameLogData is null or empty");
        }else {
            Map<String, Object> commonDescription = getCommonLog();
            gameLogData.putAll(commonDescription); // 공통 필드와 커스텀 로그 추가
            try {
                JSONObject jsonObject = (JSONObject)Utils.toJSON(gameLogData);
                QueueFile.getInstance().add(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a comma-separated list of channel codes for each channel key that has a non-empty
     * connected channel ID, in the key set's iteration order. With two connected channels whose
     * codes are A and B the result is "A,B"; with none, the user counts as a guest and the result
     * is "100".
     */
    private String getChannelTypeData() {
        StringBuffer sb = new StringBuffer();

        Context context = ActivityManager.getInstance().getApplicationContext();
        ChannelManager channelManager = ChannelManager.getInstance();
        Set<String> channelKeySet = channelManager.getChannelKeys();

        boolean isGuestUser = true;
        for (String key : channelKeySet) {
            String channelID = ChannelDataManager.getConnectedChannelID(context, key);

            if(!TextUtils.isEmpty(channelID)){
                isGuestUser = false;

                if(sb.length()>0){
                    sb.append(",");
                }

                sb.append( channelManager.getChannel(key).getCode() );
            }
        }

        if( isGuestUser ){
            sb.append("100");
        }

        return sb.toString();
    }

    /**
     * Builds a fresh map of the fields that addGameLogData and saveGameLogData merge into each
     * event. Missing optional values are stored as empty strings, so those keys are still present.
     * A new I_LogKey is generated on every call, so each event gets its own key.
     */
    private Map<String, Object> getCommonLog() {
        SessionImpl sessionImpl = SessionImpl.getInstance();

        Map<String,Object> logDesMap = new HashMap<>();

        logDesMap.put( "I_PID", sessionImpl.getPlayerID() );
        logDesMap.put( "I_CountryCD", sessionImpl.getCountryCode() );
        logDesMap.put( "I_LanguageCD", Locale.getDefault().toString() );
        logDesMap.put( "I_OS", "1" );   // 1: Android
        logDesMap.put( "I_DeviceOSVersion", Build.VERSION.RELEASE );
        logDesMap.put( "I_DeviceModel", Utils.getDeviceModelName() );
        logDesMap.put( "I_TimeZone", Utils.getTimeZoneOnLog() );
        logDesMap.put( "I_SDKVersion", Configuration.getSDKVersion() );
        logDesMap.put( "I_ChannelType", getChannelTypeData() );
        // This placeholder is replaced further down by the client IP or by an empty string.
        logDesMap.put( "I_ConnectIP", "0" );
        logDesMap.put( "I_TID", sessionImpl.getTrackingID() );

        // Extension
        String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        // The random UUID with hyphens removed and uppercased gives 32 hexadecimal characters.
        logDesMap.put( "I_LogKey", uuid );

        String city = sessionImpl.getCity();
        if( TextUtils.isEmpty(city)){
            logDesMap.put( "I_City", new String() );
        }else{
            logDesMap.put( "I_City", city );
        }

        String joinedCountryCode = sessionImpl.getJoinedCountryCode();
        if( TextUtils.isEmpty(joinedCountryCode)){
            logDesMap.put( "I_JoinedCountryCode", new String() );
        }else{
            logDesMap.put( "I_JoinedCountryCode", joinedCountryCode );
        }

        Context context = ActivityManager.getInstance().getApplicationContext();
        // A null context is only logged; the calls below still receive it.
        if( null==context ) {
            Log.e(TAG, "context is null");
        }

        String region = sessionImpl.getRegion();
        if( TextUtils.isEmpty(region) ){
            logDesMap.put( "I_Region", new String() );
        }else{
            logDesMap.put( "I_Region", region );
        }

        String android_Id = Utils.getAndroidID(context);
        if( TextUtils.isEmpty(android_Id) ){
            Log.e(TAG, "ANDROID_ID is null or empty");
            logDesMap.put( "I_UDID",  new String() );
        }else{
            logDesMap.put( "I_UDID",  android_Id );
        }

        String clientIP = sessionImpl.getClientIP();
        if( TextUtils.isEmpty(clientIP) ){
            logDesMap.put( "I_ConnectIP",  new String() );
        }else{
            logDesMap.put( "I_ConnectIP",  clientIP );
        }

        String adId = Utils.getAdvertisingId(context, null);
        if( TextUtils.isEmpty(adId)){
            logDesMap.put( "I_PlatformADID", new String() );
        }else {
            logDesMap.put( "I_PlatformADID", adId );
        }

        String world = sessionImpl.getWorld();
        if( TextUtils.isEmpty(world) ){
            logDesMap.put( "I_World",  new String() );
        }else{
            logDesMap.put( "I_World", world );
        }

        logDesMap.put( "I_GameVersion", Utils.getAppVersion(context) );

        // The pattern separates milliseconds with a colon rather than a dot. SimpleDateFormat is
        // not thread-safe, so a new one is made per call.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US );
        String curTime = dateFormat.format(Calendar.getInstance().getTime());
        logDesMap.put( "I_Now", curTime );
        logDesMap.put( "I_NMTimestamp", Utils.getCurrentTimeMillis() );


        // Extension values are applied last, so a non-empty extension value overrides a common
        // field of the same name; empty values are left out.
        Set<String> extensionKeys = LogExtensionCache.getInstance().keySet();
        if( null!=extensionKeys ){
            for( String key : extensionKeys ){
                String value = LogExtensionCache.getInstance().get(key);
                if( !TextUtils.isEmpty(value) ){
                    logDesMap.put( key, value );
                }
            }
        }

        return logDesMap;
    }

    /**
     * Wraps the batch in an envelope whose I_LogDes holds the entry list, next to fixed zero IDs
     * and the request time, and sends it. On failure the listener rebuilds the list with retry
     * fields and writes it to QueueFile; on success nothing is kept.
     */
    private void sendGameLogListToServer(Context context, List<Map<String, Object>> gameLogDataList) {

        if( null==gameLogDataList || 0==gameLogDataList.size() ){
            Log.e(TAG, "gameLogDataList is null");
        }else{

            Map<String,Object> root = new HashMap<>();
            root.put("I_LogId", 0 );
            root.put("I_LogDetailId", 0 );
            root.put("I_PCSeq", 0 );

            root.put("I_PID", SessionImpl.getInstance().getPlayerID() );
            root.put("I_GameCode", "netmarbles");

            root.put("I_ConnectIP", "0" );

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.US );
            String requestTime = dateFormat.format(Calendar.getInstance().getTime());
            root.put("I_RequestTime", requestTime );

            root.put("I_LogDes", gameLogDataList );

            sendGameLog(root, new SendGameLogDataListener() {
                @Override
                public void onSend(boolean isSuccess, String failReason ) {
                    if (isSuccess) {
                        Log.d(TAG, "Send game log success");
                    } else {
                        Log.d(TAG, "Send game log failed. add fail log");

                        List<Map<String, Object>> retryDataList = getRetryGameLogDataList(gameLogDataList, failReason );
                        addGameLogDataList( context, retryDataList );
                    }
                }
            });
        }
    }

    /**
     * Receives the outcome of one send; failReason is null on success and otherwise a short reason
     * string that is copied into I_RetryReason.
     */
    private interface SendGameLogDataListener {
        void onSend(boolean isSuccess, String failReason );
    }

    // gameLogData("I_LogDes")은 Array 타입
    private void sendGameLog(Map<String, Object> gameLogData, final LogManager.SendGameLogDataListener listener) {
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final String sendingURL = sessionImpl.getUrl("logUrl");

        // Without a log URL nothing is sent. The failure is reported as unavailableNetwork, on the
        // UI thread when an Activity is available or directly on the calling thread otherwise, and
        // that queues the batch for retry.
        if (null == sendingURL) {
            if (listener == null) {
                Log.v(TAG, "sendGameLog. listener is null");
            }else{

                Activity currentActivity = ActivityManager.getInstance().getActivity();
                if( null==currentActivity ) {
                    Log.v(TAG, "sendGameLog. Activity is null");
                    listener.onSend(false, "unavailableNetwork");
                }else {

                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSend(false, "unavailableNetwork");
                        }
                    });
                }
            }
            return;
        }

        // The body is the text body= followed by the JSON, gzip-compressed; the Content-Encoding
        // gzip header tells the server to decompress it.
        HttpAsyncTask httpConnector = new HttpAsyncTask(sendingURL, "POST");
        httpConnector.addHeader("Content-Encoding", "gzip");
        httpConnector.addHeader("Charset", "UTF-8");
        httpConnector.addHeader("Content-type", "application/octet-stream");

        String requestBody = Utils.toJSON(gameLogData).toString();
        String strSource = "body="+requestBody;

        StringBuffer log = new StringBuffer();
        log.append("Request sendGameLog\n");
        log.append("body : ");
        log.append(strSource);
        Log.v(TAG, log.toString() );

        byte[] zippedData = encodeToGZip(strSource);
        httpConnector.execute(zippedData, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(response)) {
                        if (listener != null) {
                            listener.onSend(false, "responseNull");
                        }
                    } else {
                        // The server answers with a JSON string, so the match includes the quotes:
                        // "OK" means delivered, and "RETRY" leads to a requeue with reason
                        // responseRetry.
                        if (response.equals("\"OK\"")) {
                            if (listener != null) {
                                listener.onSend(true, null);
                            }
                        } else if(response.equals("\"RETRY\"")) {
                            if (listener != null) {
                                listener.onSend(false, "responseRetry");
                            }
                        } else {
                            // Any other non-empty reply is reported as success, so the batch is
                            // not requeued.
                            Log.w(TAG, "Unexpected result : " + response);
                            if (listener != null) {
                                listener.onSend(true, null);
                            }
                        }
                    }
                } else {
                    // For a failed request, a non-zero HTTP status becomes the reason; for
                    // example, 503 gives "503". With no status, result code 65540 gives timeout,
                    // and anything else gives unavailableNetwork.
                    if (result.getHttpStatusCode() != 0) {
                        if (listener != null) {
                            listener.onSend(false, Integer.toString(result.getHttpStatusCode()));
                        }
                    } else if(result.getCode() == 65540) {
                        if (listener != null) {
                            listener.onSend(false, "timeout");
                        }
                    } else {
                        if (listener != null) {
                            listener.onSend(false, "unavailableNetwork");
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns copies of the entries with I_RetryCount and I_RetryReason set, leaving the input
     * maps untouched. A null list gives an empty list, and an empty reason returns the input list
     * as it is.
     */
    private List<Map<String,Object>> getRetryGameLogDataList(List<Map<String,Object>> gameLogDataList, String failReason) {
        if (gameLogDataList == null) {
            gameLogDataList = new ArrayList<>();
        } else if( !TextUtils.isEmpty(failReason) ){
            List<Map<String,Object>> retryDataList = new ArrayList<>();

            for( Map<String,Object> gameLogData : gameLogDataList )                {
                Map<String,Object> tempGameLogData = new HashMap<>(gameLogData);

                // A first failure sets the count to 1, and an entry already carrying 2 becomes 3;
                // the reason is replaced by the latest one.
                int retryCount = 1;

                if (tempGameLogData.containsKey("I_RetryCount")) {
                    retryCount = (int) tempGameLogData.get("I_RetryCount");
                    retryCount++;
                }
                tempGameLogData.put("I_RetryCount", retryCount);
                tempGameLogData.put("I_RetryReason", failReason);

                retryDataList.add(tempGameLogData);
            }

            gameLogDataList = retryDataList;
        }

        return gameLogDataList;
    }

    /**
     * Encodes the text as UTF-8 and gzip-compresses it in memory. If writing fails, the error is
     * printed and whatever reached the buffer is returned, possibly an empty array.
     */
    private byte[] encodeToGZip(String source) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = null;
        try {
            gzos = new GZIPOutputStream(baos);
            gzos.write(source.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing finishes the gzip stream and writes its trailer into baos; toByteArray must
            // come after this, or the data would be incomplete.
            if (gzos != null) {
                try {
                    gzos.close();
                } catch (IOException e) {
                }
            }
        }
        return baos.toByteArray();
    }
}
