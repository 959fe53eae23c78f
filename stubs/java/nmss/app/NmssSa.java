package nmss.app;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the NMSS anti-cheat library. After init(activity, callback) and run(userKey) it
 * certifies values (an HMAC-SHA256 of the value under the user key, in hex), checks the app's
 * installed APK on request and reports what it finds to the callback. Each call is printed.
 */
public class NmssSa {
    /** Detection codes passed to DetectCallBack.onDetectNotify. */
    public static final int DETECT_APK_FILE = 1;
    public static final int DETECT_APK_SIGNATURE = 2;

    public interface DetectCallBack {
        void onDetectNotify(int detectionCode, String detectionString);
    }

    private static final NmssSa instance = new NmssSa();

    private volatile Activity activity;
    private volatile DetectCallBack callBack;
    private volatile String userKey;

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, DetectCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
        System.out.println("NmssSa init " + activity.getPackageName());
    }

    public void run(String userKey) {
        this.userKey = userKey;
        System.out.println("NmssSa run for user key " + userKey);
    }

    /**
     * The certificate of value: hex HMAC-SHA256 of value keyed with the user key; null before run.
     */
    public String getCertValue(String value) {
        String key = userKey;
        if (key == null || key.isEmpty() || value == null) {
            System.out.println("NmssSa getCertValue: not running");
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(value.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Checks the installed APK: that its file is there (checkFile) and that the package is signed
     * (checkSignature). Each problem found goes to the callback.
     */
    @SuppressWarnings("deprecation")
    public void detectApkIntgError(boolean checkFile, boolean checkSignature) {
        Activity current = activity;
        if (current == null) {
            System.out.println("NmssSa detectApkIntgError: not initialised");
            return;
        }
        PackageManager pm = current.getPackageManager();
        String packageName = current.getPackageName();
        if (checkFile) {
            ApplicationInfo info = current.getApplicationInfo();
            if (info.sourceDir == null || !new File(info.sourceDir).isFile())
                detect(DETECT_APK_FILE, "APK file not found: " + info.sourceDir);
        }
        if (checkSignature) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info.signatures == null || info.signatures.length == 0)
                    detect(DETECT_APK_SIGNATURE, "APK is not signed: " + packageName);
            } catch (PackageManager.NameNotFoundException e) {
                detect(DETECT_APK_SIGNATURE, "package not installed: " + packageName);
            }
        }
        System.out.println("NmssSa detectApkIntgError checked " + packageName);
    }

    private void detect(int code, String message) {
        System.out.println("NmssSa detected " + code + ": " + message);
        DetectCallBack current = callBack;
        if (current != null)
            current.onDetectNotify(code, message);
    }

    public void onPause() {
        System.out.println("NmssSa onPause");
    }

    public void onResume() {
        System.out.println("NmssSa onResume");
    }
}
