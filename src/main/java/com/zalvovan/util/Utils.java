package com.zalvovan.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;
import com.zalvovan.storage.UtilsDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers the SDK shares: resources by name, JSON and map conversion, and what the device says
 * about itself. Methods that take a context give null (or their stated default) when it is null.
 */
public class Utils {

    private final static String TAG = Utils.class.getName();

    /**
     * Told the advertising id once a lookup ends, whether or not it found one.
     */
    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId);
    }

    /**
     * The id of the resource of the given type ("layout", "id", "xml", ...) and name in the
     * context's package; 0 when there is none.
     */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The id of the view named @+id/{name}.
     */
    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    /**
     * A map becomes a JSONObject and a collection a JSONArray, all the way down; null becomes
     * JSONObject.NULL and any other value stays as it is.
     */
    public static Object toJSON(Object object) {
        if (object == null) {
            return JSONObject.NULL;
        } else if (object instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                try {
                    jsonObject.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
                } catch (JSONException e) {
                    Log.w(TAG, "toJSON. skip " + entry.getKey() + " : " + e.getMessage());
                }
            }
            return jsonObject;
        } else if (object instanceof Collection) {
            JSONArray jsonArray = new JSONArray();
            for (Object item : (Collection<?>) object) {
                jsonArray.put(toJSON(item));
            }
            return jsonArray;
        }
        return object;
    }

    /**
     * The reverse of toJSON: nested objects become maps, arrays lists, JSONObject.NULL null.
     */
    public static Map<String, Object> toMap(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJSON(jsonObject.get(key)));
        }
        return map;
    }

    private static Object fromJSON(Object value) throws JSONException {
        if (value == JSONObject.NULL) {
            return null;
        } else if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        } else if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(fromJSON(jsonArray.get(i)));
            }
            return list;
        }
        return value;
    }

    /**
     * Returns the advertising id kept in UtilsDataManager (null when none yet). With a callback,
     * or while none is kept, it also asks the advertising id service in the background, keeps
     * what it answers, and then tells the callback the kept id on the main thread.
     */
    public static String getAdvertisingId(Context context, final AdvertisingIdCallback callback) {
        String advertisingId = UtilsDataManager.getAdvertisingId(context);

        if (context != null && (callback != null || advertisingId == null)) {
            final Context applicationContext = context.getApplicationContext();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(applicationContext);
                        UtilsDataManager.setAdvertisingId(applicationContext, info.getId());
                        UtilsDataManager.setIsLimitAdTrackingEnabled(applicationContext, info.isLimitAdTrackingEnabled());
                    } catch (Exception e) {
                        Log.w(TAG, "getAdvertisingId. " + e.getMessage());
                    }

                    if (callback != null) {
                        final String receivedId = UtilsDataManager.getAdvertisingId(applicationContext);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onReceived(receivedId);
                            }
                        });
                    }
                }
            }, "AdvertisingId").start();
        }

        return advertisingId;
    }

    public static String getAndroidID(Context context) {
        if (context == null)
            return null;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The app's versionName, e.g. "1.0.3".
     */
    public static String getAppVersion(Context context) {
        if (context == null)
            return null;
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    /**
     * The current offset from UTC, e.g. "+09:00" or "-03:30".
     */
    public static String getTimeZoneOnLog() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 1000);
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The kind of the active network: "WIFI", "MOBILE", "ETHERNET" or "OTHER"; "NONE" when there
     * is none (or no context). Never null, as it goes into a header.
     */
    @SuppressWarnings("deprecation")
    public static String getNetwork(Context context) {
        if (context == null)
            return "NONE";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected())
            return "NONE";
        switch (networkInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WIFI";
            case ConnectivityManager.TYPE_MOBILE:
                return "MOBILE";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ETHERNET";
            default:
                return "OTHER";
        }
    }

    /**
     * The mobile network operator's name; "" when there is none.
     */
    public static String getNetworkOperator(Context context) {
        if (context == null)
            return null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperatorName();
    }

    /**
     * The display size in pixels as "widthxheight", e.g. "1080x1920"; "" without a context. Never
     * null, as it goes into a header.
     */
    public static String getScreenSize(Context context) {
        if (context == null)
            return "";
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    /**
     * Whether this app holds the permission.
     */
    public static boolean checkPermission(Context context, String permission) {
        if (context == null)
            return false;
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The device's phone number; null when unknown or not allowed.
     */
    @SuppressWarnings("deprecation")
    public static String getMobileNumber(Context context) {
        if (context == null)
            return null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            Log.w(TAG, "getMobileNumber. " + e.getMessage());
            return null;
        }
    }

    /**
     * The text on the clipboard; "" when it holds none.
     */
    public static String getClipData(Context context) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager == null ? null : clipboardManager.getPrimaryClip();
        if (clipData == null || clipData.getItemCount() == 0)
            return "";
        CharSequence text = clipData.getItemAt(0).coerceToText(context);
        return text == null ? "" : text.toString();
    }

    /**
     * dp to whole pixels on this display, rounded.
     */
    public static int dpToPixel(float dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Whether the app's files directory holds the file.
     */
    public static boolean isExistFile(Context context, String fileName) {
        return new File(context.getFilesDir(), fileName).exists();
    }
}
