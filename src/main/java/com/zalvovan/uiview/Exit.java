/*
 * Shows an exit dialog whose content comes from a server-provided exitView JSON object. Its click
 * handler either hands control back to the caller or ends the app. Session callbacks drive the
 * data: onInitializedSession resets exitView to an empty object, while onSignedSession and most
 * onUpdatedSession calls fetch it again and preload its game image into the app's files directory.
 * show wraps the caller's listener in a click handler and passes it to a new ExitDialog, built on
 * the UI thread with the current exitView text and the game info URL. The lifecycle callbacks
 * forward to that dialog.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.exit.ExitDialog;
import com.zalvovan.uiview.exit.ExitNetwork;
import com.zalvovan.util.CookieHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * The method to show exit view.
 *
 */


public class Exit implements IUIView {
	
	private static final String VERSION = "1.0.0";
	private static final String TAG = Exit.class.getName();
	/**
	 * Read at click time only when no listener was given: false finishes the activity, and true
	 * sends the user to the home screen and then kills the process.
	 */
	public static boolean isExitViewProcessKill = true;
	
	public static int EXIT; // value = DEFAULT_LOCATION + 0
	/**
	 * Starts empty, so a dialog shown before any response arrives receives the text {}.
	 */
	private JSONObject exitView = new JSONObject(); // default object value
	/* popuplayout */
	private ExitDialog exitDialog;
	
	@Override
	public void setLocation(int defaultLocation, int upperLocation) {
		// Only the base value is kept; upperLocation is ignored.
		EXIT =  defaultLocation;		
	}

	@Override
	public void show(int location, UIView.UIViewListener uiViewListener) {
		final UIView.UIViewListener listener = uiViewListener;
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener the click ends the app itself; with one, the dialog is closed
				// and the caller gets onClosed.
				if(listener == null) {
					Activity activity = ActivityManager.getInstance().getActivity();
					Log.v(TAG, "isExitViewProcessKill : " + isExitViewProcessKill);
					if(!isExitViewProcessKill){
						activity.finish();
					} else {
						
						/*Go to Android Home*/
						Intent i = new Intent(Intent.ACTION_MAIN);
						i.addCategory(Intent.CATEGORY_HOME);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(i);
						
						// Kills the process on a separate thread after a 300 ms sleep, so the home
						// intent is started first. An interrupted sleep still goes on to kill the
						// process.
						Thread thread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(300);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								android.os.Process.killProcess(android.os.Process.myPid());
							}
						});
						thread.start();
					}
				} else {
					Exit.this.close();
					listener.onClosed();
				}
			}
		};
		
		showExit(onClickListener);
	}
	
	@Override
	public void close() {
		// Logs an error instead of throwing when show was never called, and leaves a dialog that
		// is not showing alone.
		if( this.exitDialog == null ) {
			Log.e(TAG, "exitDialog is null");
		} else {
			if(this.exitDialog.isShowing()) {
				this.exitDialog.dismiss();
			}
		}
	}
	
	@Override
	public void onResume() {
		if(this.exitDialog != null && this.exitDialog.isShowing()) {
			this.exitDialog.onResume();
		}
	}
	
	@Override
	public void onPause() {

	}
	
	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {
		if(this.exitDialog != null) {
			this.exitDialog.dismiss();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(this.exitDialog != null && this.exitDialog.isShowing()) {
			this.exitDialog.onConfigurationChanged();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}	

	@Override
	public void onCreatedSession() {

	}

	@Override
	public void onInitializedSession() {
		exitView = new JSONObject();
	}

	@Override
	public void onSignedSession() {
		requestExitViewInfo();
	}
	
	@Override
	public void onUpdatedSession(int actionCode) {
		// Any action code other than 2 fetches the exit view data again.
		if(actionCode != 2) {
			requestExitViewInfo();
		}
	}
	
	/**
	 * show exit dialog
	 * 
	 * @param onClickListener Listener to button click event.
	 */
	private void showExit(View.OnClickListener onClickListener) {
		
		SessionImpl sessionImpl = SessionImpl.getInstance();
		// Used directly for runOnUiThread with no null check, so show requires a registered
		// activity.
		final Activity activity = ActivityManager.getInstance().getActivity();
		final String gameInfoUrl = sessionImpl.getUrl("gameInfoUrl");
		final View.OnClickListener listener = onClickListener;
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
				Map<String, String> commonCookies = SessionImpl.getInstance().getCommonCookies();

				// Session cookies are set on each show before the dialog is built.
				CookieHelper.setZalvovanCookies(activity, commonCookies);

				exitDialog = new ExitDialog(
						activity,
						listener,
						theme,
						exitView.toString(),
						gameInfoUrl);
				exitDialog.show();
			}				
		});
	}
	
	/**
	 * request exitView info
	 * 
	 */
	private void requestExitViewInfo() {
		
		// On success, the response's exitView object replaces the field and its game.imgUrl image
		// is cached; a failed result is ignored. A JSON error is printed. If the error comes
		// before the assignment, the old exitView stays; if only game is missing, the new exitView
		// is already in place.
		HttpAsyncTask.HttpAsyncTaskListener httpCallback = new HttpAsyncTask.HttpAsyncTaskListener() {
    		@Override
			public void onReceive(Result result , String responseData) {
    			if( true == result.isSuccess() )
    			{			
					try
					{
						JSONObject responseDataJSONObject = new JSONObject( responseData );
						exitView = responseDataJSONObject.getJSONObject("exitView");
						String imgUrl = exitView.getJSONObject("game").optString("imgUrl");
						saveBitmapFromUrl(imgUrl);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
    			}
			}
		};

		SessionImpl sessionImpl = SessionImpl.getInstance();		
		Context context = ActivityManager.getInstance().getApplicationContext();
		String url = sessionImpl.getUrl("marblePopUrl");
		String memberNo = sessionImpl.getPlayerID();					
		ExitNetwork.requestExitViewInfo(context, url, memberNo ,httpCallback);
	}
	
	/**
	 * save bitmap image (png, jpg...) from url.
	 * 
	 * @param imageUrl
	 * @return if return true, file save complete, otherwise return false.
	 */
	private boolean saveBitmapFromUrl(String imageUrl) {
		boolean isImageLoadComplete = true;
		Context context = ActivityManager.getInstance().getApplicationContext();

		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("preLoading UiView imageUrl\n");
		stringBuffer.append(imageUrl);
		stringBuffer.append("\n");

    	// The cache name is the last path segment: a/b/icon.png gives icon.png and the temp file
    	// icon.pngtemp, both in getFilesDir.
    	String fileName = imageUrl;
    	String fileSplit[] = fileName.split("/");
    	fileName = fileSplit[fileSplit.length-1];
    	
    	String tempFileName = fileName + "temp";
    	
    	File file = new File( context.getFilesDir(), fileName );
    	File tempFile = new File( context.getFilesDir(), tempFileName );
    	
		// An existing file counts as cached and is not downloaded again, even if the content
		// behind the URL has changed.
		if( file != null && file.exists() ) {
			stringBuffer.append("preLoading UiView image is already cached\n");
			stringBuffer.append("preLoading UiView End");
			Log.v(TAG, stringBuffer.toString());
		} else {
			if ( true ==  saveBitmapToFile( imageUrl,  file, tempFile ) ) {
				stringBuffer.append("preLoading webViewPopUp image cache completed\n");
				Log.v(TAG, stringBuffer.toString());
			} else {
				// A failed download removes any partial temp file so it is not left in the files
				// directory.
				if( tempFile != null && tempFile.exists() ) {
					tempFile.delete();
				}
				Log.v(TAG, stringBuffer.toString());
				isImageLoadComplete = false;
			}	
		}

		return isImageLoadComplete;
	}

	/**
	 * save bitmap image (png, jpg...) from url.
	 * 
	 * @param imageUrl The image url for download.
	 * @param file Finish changing will be save to this file.
	 * @param tempFile The download is written to this file first.
	 * 
	 * @return if return true, file save complete, otherwise return false.
	 */
	private boolean saveBitmapToFile( String imageUrl, File file, File tempFile ) 
	{
		boolean resultFlag = false;
		
		try {
			// A malformed URL throws MalformedURLException, which is an IOException, so it also
			// ends with false.
			URL url = new URL( imageUrl );  

			// Both streams are closed when the copy ends, also when it fails.
			try (InputStream input = url.openStream();
				 OutputStream output = new FileOutputStream( tempFile )) {
				byte[] buf = new byte[2048];
				int readSize;

				while((readSize=input.read(buf))!=-1) {
					output.write(buf,0,readSize);
				}
			}
		    
		    // The download goes to the temp file first and is then renamed, so the final name only
		    // appears once the copy has finished.
		    if( tempFile != null && tempFile.canRead() )	{
		    	if( tempFile.renameTo( file ) )	{
		    		tempFile.delete();
		    	}		    	
		    }
		    
		    resultFlag = true;
		    
		} catch (IOException e) {
			resultFlag = false;
		}

		return resultFlag;
	}
	
	/* singletone */
	private static class ExitHolder 
	{
		static final Exit instance = new Exit();
	}
	
	private Exit() 
	{				
		android.util.Log.i(TAG, "[Plug-in Version] Exit : " + VERSION);
	}
	
	public static Exit getInstance() 
	{
		return ExitHolder.instance ;
	}
}
