/*
 * Hosts the Unity player on Android and exposes public static helpers for clipboard copy, ID
 * generation, network and microphone checks, Play Games achievements and leaderboards, and NmssSa
 * calls. onCreate stores the instance and the application context in static fields, and every
 * helper reading them needs onCreate to have run first. Most helpers post their work to the UI
 * thread through UnityPlayer.currentActivity. Play Games calls are skipped silently unless the
 * GooglePlus client exists and is connected. Lifecycle callbacks keep immersive full-screen mode
 * reapplied through delayed handler posts and show localized toasts about the record-audio
 * permission.
 */
package com.zalvovan.ideathmcbt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.zalvovan.GooglePlus;
import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.tencent.apollo.ApolloVoiceDeviceMgr;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;
import java.util.UUID;

import nmss.app.NmssSa;

public class IdeaTHMCBTActivity extends NMGUnityPlayerActivity
{
    private static final String TAG = "Unity";
    private static final String APPLICATION_ID = "com.zalvovan.ideathmcbt";
    
    /**
     * Also passed as the request code for the Play Services error dialog in
     * IsGooglePlayServicesAvailable.
     */
    protected final int ACHIEVEMENT_REQUEST_CODE = 5555;
    protected final int LEADERBOARD_REQUEST_CODE = 6666;

    
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 2;
    private final int REQUEST_CODE_RECORD_AUDIO = 30;

    private static final String[] PERMISSIONS = {
            android.Manifest.permission.RECORD_AUDIO
    };
    
    /**
     * Set in onCreate; static helpers reach instance fields through it, so any call made before
     * that throws NullPointerException.
     */
    private static IdeaTHMCBTActivity activity;

    /**
     * Application context rather than the activity, used by helpers and toasts that only need
     * system services.
     */
    private static Context context;
    /**
     * Handed to NmssSa in onCreate; its body is empty, so detection notices have no effect here.
     */
    NmssSa.DetectCallBack NmssDetectCallBack = new NmssSa.DetectCallBack(){
            @Override
            public void onDetectNotify(int detectionCode, String detectionString){}
        };   
    /**
     * Becomes true only inside the posted runnable, after run(userKey) returns.
     */
    private static boolean isInitNmss = false;
    
    /**
     * When false, onResume and the system-UI listener stop re-hiding the bars; set by
     * ActivateImmersiveMode and DeactivateImmersiveMode.
     */
    private boolean immersiveActive = true;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    private Handler mHandler = new Handler();
    
    
    private SharedPreferences prefs = null;
    /**
     * True only for the onCreate that found no "FirstRun" preference; every later onCreate sets it
     * false.
     */
    private boolean firstRun = false;
    
    /**
     * Filled by SetMessageString during onCreate, with the text chosen from the locale's country.
     */
    private String strExternalStorage = "";
    private String strStorageDenied = "";
    private String strRecordAudio = "";
    private String strRecordDenied = "";
    private String strRecordAllow = "";
    /**
     * -1 means audio was already granted at onCreate. Otherwise it starts at 0 and onResume counts
     * it up, so only the second resume reports the permission result.
     */
    private int checkPermission = 0;
    
    public static String GetUUID()
    {
        // A random UUID has 36 characters; removing its four hyphens leaves 32 hex characters.
        String my_uuid = UUID.randomUUID().toString();        
        return my_uuid.replaceAll("-", "");
    }
    
    @SuppressWarnings("deprecation")
	public static void CopyToClipboard(final String text)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
    	{
			
			@Override
			public void run() {
				// Reads the static application context, which onCreate sets.
				ClipboardManager cbm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            	cbm.setPrimaryClip(ClipData.newPlainText("text", text));
			}
		});
        
    }
    
    public static void NmssInit(final String userKey)
    {
    	// Repeated calls return at once once the first posted run has finished.
    	if(isInitNmss)
    		return;
    	
  	    UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {	        	
	        	NmssSa.getInstObj().run(userKey);
	        	isInitNmss = true;
	        }
	    });
    }
    public static void Nmsscv(String arg)
    {
    	String nmssSaToken = "";
		nmssSaToken = NmssSa.getInstObj().getCertValue(arg);
		
		// getCertValue can give null; it is mapped to an empty string so Unity always receives
		// text.
		if(nmssSaToken == null)
			nmssSaToken = "";
		
        // The value is delivered asynchronously to the "PlatformManager" object's "Nmsssd" method,
        // not returned.
        UnityPlayer.UnitySendMessage("PlatformManager", "Nmsssd", nmssSaToken);
    }
    
    public static void Nmssf()
    {
    	NmssSa.getInstObj().detectApkIntgError(true, true);	
    }
    
    public static boolean GetFirstRun()
    {
        return activity.firstRun;
    }
    
    public static boolean isNetworkConnected()
    {
    	ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// getActiveNetworkInfo returns null when there is no default network, which yields false.
    	NetworkInfo info = cm.getActiveNetworkInfo();

    	return info != null && info.isConnected();

    }
    
    public static boolean isMicPermission()
    {
    	if(ActivityCompat.checkSelfPermission(activity.getBaseContext(), android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    		return true;
    	else
    		return false;
    }
    
    public static int IsGooglePlayServicesAvailable()
    {
    	// The status is computed on the calling thread and returned at once; any dialog appears
    	// later on the UI thread.
    	final int isGooglePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    	
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run(){
				if(isGooglePlayServicesAvailable != ConnectionResult.SUCCESS)
				{
					GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
					// Only user-resolvable codes, such as missing or outdated services, get a
					// dialog; other codes are just returned.
					if(googleAPI.isUserResolvableError(isGooglePlayServicesAvailable))
					{
						Dialog errorDialog = googleAPI.getErrorDialog(activity, isGooglePlayServicesAvailable, activity.ACHIEVEMENT_REQUEST_CODE);
						errorDialog.show();
					}
				}
			}
		});
    	
    	return isGooglePlayServicesAvailable;
    }
    
    public static void ShowAchievementView()
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
		    	GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
		    	// With no client or a disconnected one, the request is dropped without any
		    	// callback.
		    	if(googleApiClient != null && googleApiClient.isConnected())
		        	activity.startActivityForResult(Games.Achievements.getAchievementsIntent(googleApiClient), activity.ACHIEVEMENT_REQUEST_CODE);
		    }
		});
    }
    
    public static void UnlockAchievement(final String achievementID)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
            	GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            	// Fire-and-forget: the unlock result is not observed.
            	if(googleApiClient != null && googleApiClient.isConnected())
            		Games.Achievements.unlock(googleApiClient, achievementID);
            }
        });
    }
    
    public static void IncrementAchievement(final String id, final int steps)
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
		    	GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
		    	// Adds steps to an incremental achievement; the result is not observed.
		    	if(googleApiClient != null && googleApiClient.isConnected())
		    		Games.Achievements.increment(googleApiClient, id, steps);
		    }
		});
    }
    
    public static void ShowLeaderboard()
    {
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		    @Override
		    public void run(){
		    	GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
		    	if(googleApiClient != null && googleApiClient.isConnected())
			    	activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(googleApiClient), activity.LEADERBOARD_REQUEST_CODE);
		    }
		});
    }
    
    public static void ReportLeaderboardScore(final String id, final long score)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run(){
            	GoogleApiClient googleApiClient = GooglePlus.getGoogleAPIClient();
            	// The score is submitted without waiting for or checking the result.
            	if(googleApiClient != null && googleApiClient.isConnected())
            		Games.Leaderboards.submitScore(googleApiClient, id, score);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything else, since static helpers and the immersive runnables read these
        // fields.
        context = getApplicationContext();        
        activity = this;
        NmssSa.getInstObj().init(this, NmssDetectCallBack);
        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        
        // A missing key defaults to true, marking the first launch; it is immediately committed as
        // false, so later launches see false.
        if(prefs.getBoolean("FirstRun", true))
        {
        	prefs.edit().putBoolean("FirstRun", false).commit();
        	firstRun = true;
        }
        else
        {
        	firstRun = false;
        }
        
        ApolloVoiceDeviceMgr.ApolloVoiceDeviceInit(context, this);
        
        // The first hide uses 50 ms; every other path waits 500 ms.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
    		mHandler.postDelayed(activateImmersiveMode, 50);
    	}
    	 View decorView = getWindow().getDecorView();
    	 decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
	
	        @Override
	        public void onSystemUiVisibilityChange(int visibility)
	        {
	        	// Note that system bars will only be "visible" if none of the LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
	            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
	            {
	            	// The system bars are visible.
	            	 {
	            		 // Re-hides the bars 500 ms after they reappear, unless
	            		 // DeactivateImmersiveMode turned the flag off.
	            		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && immersiveActive)
	            		 {
	         	    		mHandler.postDelayed(activateImmersiveMode, 500);
	         	    	}
	               	 }
	            }
	        }
	    });
	 	// Must run before the toast below, which reads strRecordAudio.
	 	SetMessageString();    
	 	
	 	checkPermission = -1;
	 	// Shows the prompt toast only; this method makes no permission request itself.
	 	if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
		     checkPermission = 0;
		     Toast.makeText(context, activity.strRecordAudio, Toast.LENGTH_SHORT).show();
		     
		}
    }
    
    @Override
    protected void onPause() 
    {
    	// NmssSa is paused before super.onPause here and resumed before super.onResume, mirroring
    	// each other.
    	NmssSa.getInstObj().onPause();
        super.onPause();

        // Pairs with activateApp in onResume, so app events cover only foreground time.
        AppEventsLogger.deactivateApp(context, APPLICATION_ID);
    }
    
    @Override
    @SuppressLint("NewApi")
    protected void onResume()
	{
	  NmssSa.getInstObj().onResume();
	  super.onResume();
	  
	  AppEventsLogger.activateApp(context, APPLICATION_ID);
	  
	  if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && immersiveActive) {
		    mHandler.postDelayed(activateImmersiveMode, 500);
		    
		}

	  if(checkPermission != -1)
	  {
		  // Trace: onCreate sets 0, the resume right after creation makes 1, and the next resume
		  // makes 2 and shows a toast. Later resumes reach 3 and above and show nothing.
		  checkPermission++;
		  if(checkPermission == 2)
		  {
			  // A permission check returns either DENIED or GRANTED, so one of the two toasts
			  // appears.
			  if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
			  {
				  Toast.makeText(context, activity.strRecordDenied, Toast.LENGTH_SHORT).show();
			  }
			  else if(ContextCompat.checkSelfPermission(activity, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
			  {
				  Toast.makeText(context, activity.strRecordAllow, Toast.LENGTH_SHORT).show();
			  }		      
		  }
	  }
	}
    
    @Override
    protected void onStop() 
    {
        super.onStop();
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Results for the achievement, leaderboard and error-dialog request codes are only passed
        // to super.
        super.onActivityResult(requestCode, responseCode, intent);
    }
    
    private void SetMessageString()
	{
		 // Country "KR" selects the Korean texts; any other value, including an empty country,
		 // selects the Traditional Chinese texts.
		 String country = Locale.getDefault().getCountry();
		 if(new String("KR").equals(country))
		 {
			 strExternalStorage = "저장 권한을 활성화 하시면 안전한 게임 진행을 하실 수 있습니다.";					
			 strStorageDenied = "앱 권한 허용을 위해서는 '설정>애플리케이션>권한'에 가서 저장 권한을 ON 시켜주세요.";			 
			 strRecordAudio = "오디오 녹음을 활성화 하시면 보다 멋진 게임 진행을 하실 수 있습니다.";
			 strRecordDenied = "앱 권한 허용을 위해서는 '설정>애플리케이션>권한'에 가서 녹음 권한을 ON 시켜주세요.";
			 strRecordAllow = "음성 채팅을 이용 할 수 있습니다.";
		 }
		 else 
		 {
			strExternalStorage = "啟動儲存權限，可以安全的進行遊戲。";
			strStorageDenied = "要允許應用程式權限請至「設定>應用 >權限」將保存權限開啟。";
			strRecordAudio = "啟動錄音就可以進行更精彩的遊戲。";
			strRecordDenied = "要允許應用程式權限請至「設定>應用>權限」將錄音權限開啟。";
			strRecordAllow = "可以使用語音對話。";
		 }
	}

    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {

    	super.onWindowFocusChanged(hasFocus);
    	// Gaining focus re-hides the bars and losing it shows them, both after 500 ms and
    	// regardless of immersiveActive.
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && hasFocus)
    	{
    		mHandler.postDelayed(activateImmersiveMode, 500);
        
    	}
    	else if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
    	{
    		mHandler.postDelayed(deactivateImmersiveMode, 500);
    	}
	}
    
    public void ActivateImmersiveMode()
    {
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
    	{
    		mHandler.postDelayed(activateImmersiveMode, 500);
    		// The flag is set after posting, but it is set before the runnable runs on the same
    		// looper.
    		immersiveActive = true;
    	}
    }
    
    public void DeactivateImmersiveMode()
    {
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)
    	{
    		mHandler.postDelayed(deactivateImmersiveMode, 500);
    		immersiveActive = false;
    	}
    }
    
    private Runnable activateImmersiveMode = new Runnable() 
    {
    	@SuppressLint("NewApi")
		@Override
    	public void run()
    	{
    		// Hides the status and navigation bars. Sticky immersive lets a swipe reveal them
    		// briefly before they hide again. The layout flags keep content sized full-screen, so
    		// revealing the bars does not resize it.
    		activity.getWindow().getDecorView().setSystemUiVisibility
    										   (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
       								            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
       								            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
       								            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
       								            | View.SYSTEM_UI_FLAG_FULLSCREEN
       								            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
       								            );
    	}
    	
    };
    
	private Runnable deactivateImmersiveMode = new Runnable() 
    {
    	@SuppressLint("NewApi")
		@Override
    	public void run()
    	{
    		// Keeps only the layout flags, so the bars are shown over content that stays laid out
    		// full-screen.
    		activity.getWindow().getDecorView().setSystemUiVisibility
			   (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	            );
    	}
    	
    };
}
