package com.zalvovan.uiview.v2.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Reads the promotion files that Promotion caches in the files directory, and keeps the
 * "do not show today" dates per promotion fileUrl in the private preferences file
 * SETTING_FILENAME. With a null context the setter does nothing and the getters return "".
 */
public class PromotionDataManager {
    static final String TAG = "PromotionDataManager";

    private static SharedPreferences preferences;
    public static final String SETTING_FILENAME = "ZalvovanS.Promotion";
    public static final String KEY_TRANSACTION = "ZalvovanS.PromotionTransaction";

    /**
     * Opens the file only once; later calls reuse the cached instance whatever context they pass.
     */
    static void createPreference(Context context) {
        if (null == preferences) {
            preferences = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
        }
    }

    /**
     * The text of the cached file fileName in the files directory, "" when there is none.
     */
    public static String getFileData(Context context, String fileName) {
        String fileData = "";
        if (null != context && !TextUtils.isEmpty(fileName)) {
            File file = new File(context.getFilesDir(), fileName);
            if (file.isFile()) {
                try {
                    InputStream input = new FileInputStream(file);
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buf = new byte[2048];
                    int readSize;
                    while ((readSize = input.read(buf)) != -1) {
                        output.write(buf, 0, readSize);
                    }
                    input.close();
                    fileData = output.toString("UTF-8");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileData;
    }

    /**
     * Stores the transaction's "date" under its "noticeUrl" (the promotion's fileUrl), replacing
     * the date stored before.
     */
    public static void saveTransaction(Context context, JSONObject transaction) {
        if (null != context && null != transaction) {
            createPreference(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(KEY_TRANSACTION + "_" + transaction.optString("noticeUrl", ""),
                    transaction.optString("date", ""));
            editor.commit();
        }
    }

    /**
     * The date stored for fileUrl (yyyyMMdd), "" when none was saved.
     */
    public static String loadTransactions(Context context, String fileUrl) {
        String date = "";
        if (null != context) {
            createPreference(context);
            date = preferences.getString(KEY_TRANSACTION + "_" + fileUrl, "");
        }

        return date;
    }
}
