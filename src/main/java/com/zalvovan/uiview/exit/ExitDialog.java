package com.zalvovan.uiview.exit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zalvovan.Log;
import com.zalvovan.uiview.ZalvovanDialog;
import com.zalvovan.util.DialogUtility;
import com.zalvovan.util.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog asking whether to exit the game. When the exit view info names a game whose image Exit
 * has cached, the image is shown above the question and a click on it runs or installs that game.
 * The exit button hands the click to the listener given by Exit; the cancel button only closes.
 */
public class ExitDialog extends ZalvovanDialog {
    private static final String TAG = ExitDialog.class.getName();

    private Activity activity;
    private View.OnClickListener onClickListener;
    private String gameInfoUrl;

    /**
     * Read from the exit view info; they stay 0, null and null when it is empty ("{}").
     */
    private int exitKey;
    private String gameCode;
    private int adKey;
    private String imgFileName;

    private Bitmap gameBitmap;

    private ImageView gameImageView;
    private Button exitButton;
    private Button cancelButton;

    public ExitDialog(Activity activity, View.OnClickListener onClickListener, int theme,
                      String exitViewJson, String gameInfoUrl) {
        super(activity, theme);
        this.activity = activity;
        this.onClickListener = onClickListener;
        this.gameInfoUrl = gameInfoUrl;

        try {
            JSONObject exitView = new JSONObject(exitViewJson);
            exitKey = exitView.optInt("exitKey", 0);

            JSONObject game = exitView.optJSONObject("game");
            if (null != game) {
                gameCode = game.optString("gameCode");
                adKey = game.optInt("adKey", 0);

                // The same file name Exit.saveBitmapFromUrl caches the image under: the last URL
                // path segment.
                String imgUrl = game.optString("imgUrl");
                if (!TextUtils.isEmpty(imgUrl)) {
                    String fileSplit[] = imgUrl.split("/");
                    imgFileName = fileSplit[fileSplit.length - 1];
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "ExitPopUp opened");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gameBitmap = loadGameBitmap();

        initViews();

        // The promotion log is sent only when a game is shown.
        if (null != gameBitmap) {
            ExitLog.showExitView(exitKey);
        }
    }

    /**
     * Inflates the layout again for the new configuration.
     */
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        initViews();
    }

    private void initViews() {
        setContentView(Utils.getResourceId(activity.getApplicationContext(), "layout", "nm_exit_view"));

        initGameImageView();
        initExitButton();
        initCancelButton();
    }

    /**
     * Returns null when there is no game or its image is not cached (yet).
     */
    private Bitmap loadGameBitmap() {
        if (TextUtils.isEmpty(imgFileName)) {
            return null;
        }

        File file = new File(activity.getApplicationContext().getFilesDir(), imgFileName);
        if (!file.exists()) {
            Log.w(TAG, "exit image is not cached : " + imgFileName);
            return null;
        }

        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    private void initGameImageView() {
        gameImageView = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_exit_view_image"));
        if (null == gameImageView) {
            Log.w(TAG, "nm_exit_view_image is not found. nm_exit_view.xml is modified?");
        } else if (null == gameBitmap) {
            gameImageView.setVisibility(View.GONE);
        } else {
            gameImageView.setImageBitmap(gameBitmap);
            gameImageView.setVisibility(View.VISIBLE);

            gameImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "RUN GAME : " + gameCode);
                    ExitLog.clickExitView(exitKey);

                    DialogUtility.showRunOrInstallGame(activity, gameInfoUrl, gameCode, adKey, new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                }
            });
        }
    }

    /**
     * The exit log is saved before the listener runs, since without a UIView listener Exit's
     * listener ends the app.
     */
    private void initExitButton() {
        exitButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_exit_view_exit"));
        if (null == exitButton) {
            Log.w(TAG, "nm_exit_view_exit is not found. nm_exit_view.xml is modified?");
        } else {
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "ExitPopUp exit");
                    ExitLog.exitGame(exitKey);

                    if (null != onClickListener) {
                        onClickListener.onClick(v);
                    }
                }
            });
        }
    }

    private void initCancelButton() {
        cancelButton = findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_exit_view_cancel"));
        if (null == cancelButton) {
            Log.w(TAG, "nm_exit_view_cancel is not found. nm_exit_view.xml is modified?");
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "ExitPopUp closed");
                    cancel();
                }
            });
        }
    }
}
