/*
 * Opens a full-screen dialog for customer support pages and builds its URL from session,
 * configuration and device data. show takes the current activity, and initializeConsult checks the
 * INTERNET permission. It also caches the game code, the player ID and, when READ_PHONE_STATE is
 * granted, the phone number in instance fields. showCustomerSupportDialog then builds the query
 * through getConsultUrl on the UI thread. setLocation must run before show, because the page name
 * is found by subtracting the base location set there. The single instance holds the current
 * dialog, and the lifecycle callbacks forward resume, configuration changes, file-chooser results
 * and dismissal to it.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.UIView;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.uiview.customersupport.CustomerSupportDataManager;
import com.zalvovan.uiview.customersupport.CustomerSupportDialog;
import com.zalvovan.uiview.customersupport.CustomerSupportLog;
import com.zalvovan.util.CookieHelper;
import com.zalvovan.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** 
 * The method to call customer support view.
 *
 */

public class CustomerSupport implements IUIView {

	private static final String VERSION = "1.0.1.4000";
	private static final String TAG = CustomerSupport.class.getName();
	
	/**
	 * Base value set by setLocation; the five public location fields below are offsets from it,
	 * and getPageName maps a location back through it.
	 */
	private static int DEFAULT_LOCATION;
	
	public static int HOME; // value = DEFAULT_LOCATION + 0
	public static int FAQ; // value = DEFAULT_LOCATION + 1
	public static int INQUIRY; // value = DEFAULT_LOCATION + 2
	public static int GUIDE; // value = DEFAULT_LOCATION + 3
	public static int INQUIRY_HISTORY; // value = DEFAULT_LOCATION + 4
	
	private static final int LOC_HOME = 0;
	private static final int LOC_FAQ = 1;
	private static final int LOC_INQUIRY = 2;
	private static final int LOC_GUIDE = 3;
	private static final int LOC_INQUIRY_HISTORY = 4;
	
	/**
	 * Indexed by the LOC_ offsets, so the order must match them: offset 2 selects consult.
	 */
	private static final String[] CUSTOMER_SUPPORT_PAGE_NAMES = {
		"home",
		"faq",
		"consult",
		"guide",
		"myList"
	};
	
	private final String osType = "DVTY0001";
	private String consultType = "SDTY0003";
	private String partnerCode = "zalvovan";
	
	/**
	 * Filled by initializeConsult on each successful check and read later by getConsultUrl when
	 * the URL is built.
	 */
	private String gameCode;
	private String pinId;
	/**
	 * Assigned only when READ_PHONE_STATE is granted, so a value read on an earlier show stays if
	 * the permission is later denied.
	 */
	private String mobileNumber;
	
	/* singletone */
	private static class CustomerSupportHolder {
		static final CustomerSupport instance = new CustomerSupport();
	}
	
	/* customerSupportDialog */
	private CustomerSupportDialog customerSupportDialog;
	
	private CustomerSupport() {
		Log.i(TAG, "[Plug-in Version] CustomerSupport : " + VERSION);
	}
	
	@Override
	public void setLocation(int defaultLocation, int upperLocation) {
		// Example: defaultLocation 100 gives HOME 100, FAQ 101, INQUIRY 102, GUIDE 103 and
		// INQUIRY_HISTORY 104; upperLocation is not used.
		DEFAULT_LOCATION = defaultLocation;
		
		HOME = DEFAULT_LOCATION + LOC_HOME;
		FAQ = DEFAULT_LOCATION + LOC_FAQ;
		INQUIRY = DEFAULT_LOCATION + LOC_INQUIRY;
		GUIDE = DEFAULT_LOCATION + LOC_GUIDE;
		INQUIRY_HISTORY = DEFAULT_LOCATION + LOC_INQUIRY_HISTORY;
	}
	
	@Override
	public void show(int location, UIView.UIViewListener uiViewListener) {
		// May be null when no activity is registered; showConsult reports that case through
		// onFailed.
		Activity activity = ActivityManager.getInstance().getActivity();
		showConsult(activity, location, uiViewListener);
	}

	@Override
	public void close() {
		if(customerSupportDialog != null) {
			customerSupportDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		if(customerSupportDialog != null && customerSupportDialog.isShowing()) {
			customerSupportDialog.onResume();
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
		if(customerSupportDialog != null) {
			customerSupportDialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(customerSupportDialog != null && customerSupportDialog.isShowing()) {
			customerSupportDialog.onConfigurationChanged();
		}        		
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for the file chooser request code reach the dialog; other request codes are
		// ignored.
		if(requestCode == CustomerSupportDialog.FILE_CHOOSER_REQUEST_CODE && customerSupportDialog != null) {
			customerSupportDialog.onActivityResult(requestCode, resultCode, data);
		}
	}	

	@Override
	public void onCreatedSession() {
		// isNewVersion stores the current version on a mismatch, so this log is sent once and not
		// again until VERSION or the stored value changes.
		if(isNewVersion(ActivityManager.getInstance().getApplicationContext())) {
			String kitName = "CustomerSupport";
			String version = VERSION;
			String gameCode = ConfigurationImpl.getInstance().getGameCode();
			CustomerSupportLog.sendNewVersion(kitName, version, gameCode);
		}
	}

	@Override
	public void onInitializedSession() {

	}

	@Override
	public void onSignedSession() {

	}
	
	@Override
	public void onUpdatedSession(int actionCode) {

	}

	/**
	 * Compares the stored plug-in version with VERSION. On a mismatch it stores VERSION and
	 * returns true; on a match it returns false without writing.
	 */
	boolean isNewVersion(Context context) {
		boolean result = false;
		
		String preferencesVersion = CustomerSupportDataManager.getVersion(context);
		if(preferencesVersion.equals(VERSION) == false) {
			CustomerSupportDataManager.setVersion(context, VERSION);
			result = true;
		}
		return result;
	}

	/**
	 * Shows customer support view.
	 * 
	 * @param activity
	 * @param location
	 * @param uiViewListener
	 */
	private void showConsult(Activity activity, int location, final UIView.UIViewListener uiViewListener) {
		// Each failure path calls onFailed, when a listener exists, and returns before any cookie
		// or dialog work.
		if(activity == null) {
			if(uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}
		
		Context context = activity.getApplicationContext();
		boolean isCheckPass = initializeConsult(context);
		if(!isCheckPass){
			if(uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		}
	
		SessionImpl sessionImpl = SessionImpl.getInstance();
		// A null consult URL from the session ends with onFailed. Otherwise the session's common
		// cookies are set on the activity before the dialog is created.
		String consultUrl = sessionImpl.getUrl("consultUrl");
		if(consultUrl == null) {
			com.zalvovan.Log.e(TAG, "consultUrl: " + consultUrl);
			
			if(uiViewListener != null) {
				uiViewListener.onFailed();
			}
			return;
		} else {
			com.zalvovan.Log.d(TAG, "consultUrl: " + consultUrl);
			
			Map<String, String> commonCookies = sessionImpl.getCommonCookies();
			CookieHelper.setZalvovanCookies(activity, commonCookies);
		}
		
		showCustomerSupportDialog(activity, consultUrl, location, uiViewListener);
		CustomerSupportLog.showConsultView();
	}
	
	private boolean initializeConsult(Context context) {

		// Only a missing INTERNET permission fails the check. A missing READ_PHONE_STATE
		// permission is logged as a warning and only skips reading the phone number.
		boolean isCheckPass = true;

		boolean isPermissionGrantedInternet = Utils.checkPermission(context, android.Manifest.permission.INTERNET);
		boolean isPermissionGrantedReadPhoneState = Utils.checkPermission(context, android.Manifest.permission.READ_PHONE_STATE);

		StringBuffer stringBuffer = new StringBuffer();

		if(!isPermissionGrantedInternet) {
			stringBuffer.append("Permission Denied\n");
			stringBuffer.append("Please Check AndroidManifest\n");
			stringBuffer.append("<uses-permission android:name=\"android.permission.INTERNET\"/>\n");
			isCheckPass = false;
		}

		if(!isPermissionGrantedReadPhoneState) {
			StringBuffer log = new StringBuffer();
			log.append("Permission Denied\n");
			log.append("Please Check AndroidManifest\n");
			log.append("<uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/>\n");
			com.zalvovan.Log.w(TAG, log.toString());
		}

		if(!isCheckPass) {
			com.zalvovan.Log.i(TAG, stringBuffer.toString());
		} else {
			gameCode = com.zalvovan.Configuration.getGameCode();

			SessionImpl sessionImpl = SessionImpl.getInstance();
			pinId = sessionImpl.getPlayerID();

			if(isPermissionGrantedReadPhoneState) {
				mobileNumber = Utils.getMobileNumber(context);
				// Formats the number with the international type of address, which puts a plus
				// sign in front when the number lacks one.
				mobileNumber = PhoneNumberUtils.stringFromStringAndTOA(mobileNumber, PhoneNumberUtils.TOA_International);			
			}
		}

		return isCheckPass;
	}
	
	/**
	 * Shows customer support dialog.
	 * 
	 * @param activity
	 * @param url
	 * @param location
	 * @param uiViewListener
	 */
	private void showCustomerSupportDialog(final Activity activity, final String url, final int location, final UIView.UIViewListener uiViewListener) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Saved before sensor orientation is forced, so the dismiss listener can restore
				// the activity's earlier orientation request.
				final int currentOrientation = activity.getRequestedOrientation();
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				
				customerSupportDialog = null;
				String consultUrl = getConsultUrl(activity.getApplicationContext(), url, location);
				int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
				
				com.zalvovan.Log.d(TAG, "consultUrl : " + consultUrl);
								
				// Replaces the field, so close, onResume and the other forwarding callbacks act on
				// this newest dialog.
				customerSupportDialog = new CustomerSupportDialog(activity, theme, consultUrl);
				customerSupportDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						activity.setRequestedOrientation(currentOrientation);
						
						if(uiViewListener != null) {
							uiViewListener.onClosed();
						}
					}
				});                
				customerSupportDialog.show();
				
				// onOpened fires right after show on the UI thread; onClosed comes later from the
				// dismiss listener, after the orientation is restored.
				if(uiViewListener != null) {
					uiViewListener.onOpened();
				}
			}				
		});
	}

	/**
	 * Appends query parameters in a fixed order: page name, game and player fields, OS, game
	 * version, country and language, device, channel IDs, an optional phone number, then store,
	 * SDK version and localized level. Only the device model and the phone number are URL-encoded;
	 * all other values are appended as they are. Example: location FAQ starts the query with
	 * ?urlparam=faq&gameCode= followed by the cached game code.
	 */
	private String getConsultUrl(Context context, String consultUrl, int location){
		SessionImpl sessionImpl = SessionImpl.getInstance();
		
		String lcCountry = sessionImpl.getCountryCode();
		String lcLocale = Locale.getDefault().getLanguage();
		String osVersion = Build.VERSION.RELEASE;
		String gameVersion = Utils.getAppVersion(context);
		String device = Build.MODEL;

		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append(consultUrl);
		stringBuffer.append("?urlparam=");
		// A location outside the configured range gives null, which StringBuffer appends as the
		// text null.
		stringBuffer.append(getPageName(location));
		
		stringBuffer.append("&gameCode=");
		stringBuffer.append(gameCode);
		
		stringBuffer.append("&consultType=");
		stringBuffer.append(consultType);
		
		// The same player ID fills consultUserPinId, pinId, nickName and userId.
		stringBuffer.append("&consultUserPinId=");
		stringBuffer.append(pinId);
		
		stringBuffer.append("&pinId=");
		stringBuffer.append(pinId);
		
		stringBuffer.append("&nickName=");
		stringBuffer.append(pinId);				
		
		stringBuffer.append("&userId=");
		stringBuffer.append(pinId);				
		
		stringBuffer.append("&partnerCode=");
		stringBuffer.append(partnerCode);
		
		stringBuffer.append("&osType=");
		stringBuffer.append(osType);				
		
		stringBuffer.append("&osVersion=");
		stringBuffer.append(osVersion);
		
		stringBuffer.append("&gameVersion=");
		stringBuffer.append(gameVersion);
		
		stringBuffer.append("&lcCountry=");
		stringBuffer.append(lcCountry);
		
		stringBuffer.append("&lcLocale=");
		stringBuffer.append(lcLocale);
		
		stringBuffer.append("&device=");
		String encodeDevice = device;
		try {
			// UTF-8 encoding turns spaces in the model name into plus signs; if encoding throws,
			// the raw model is appended instead.
			encodeDevice = URLEncoder.encode(device, "UTF-8");
			stringBuffer.append(encodeDevice);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			stringBuffer.append(device);
		}

		stringBuffer.append("&channelUserId=");
		stringBuffer.append(getChannelUserIDList());
		
		stringBuffer.append("&nickNameOpenFlag=");
		stringBuffer.append("1");
		
		// The mobileNumber parameter is left out entirely when no number was read.
		if(!TextUtils.isEmpty((mobileNumber))) {
			stringBuffer.append("&mobileNumber=");
			
			String encodeMobileNumber = mobileNumber;
			try {
				encodeMobileNumber = URLEncoder.encode(mobileNumber, "UTF-8");
				stringBuffer.append(encodeMobileNumber);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				stringBuffer.append(mobileNumber);
			}			
		}
		
		stringBuffer.append("&store=");
		stringBuffer.append(com.zalvovan.Configuration.getMarket());
		
		stringBuffer.append("&sdkVer=");
		stringBuffer.append(com.zalvovan.Configuration.getSDKVersion());
		
		stringBuffer.append("&nmlocalizedlevel=");
		stringBuffer.append(com.zalvovan.Configuration.getLocalizedLevel());
		
		return stringBuffer.toString();
	}
	
	/**
	 * Returns page name for each Location id.
	 * 
	 * @param location to distinguish enter location. (eg, CustomerSupport.FAQ ) 
	 */
	private String getPageName(int location) {
		String pageName = null;
		// Maps a location back to its offset: with base 100, location 103 gives index 3, which is
		// guide. Values outside HOME through INQUIRY_HISTORY return null.
		if(DEFAULT_LOCATION <= location && INQUIRY_HISTORY >= location) {
			pageName = CUSTOMER_SUPPORT_PAGE_NAMES[location - DEFAULT_LOCATION];
		}
		return pageName;
	}

	/**
	 * Builds an object-style string of channel names mapped to channel IDs, skipping channels
	 * whose ID is empty. Example: A with ID 1, B with an empty ID and C with ID 3 give
	 * {"A":"1","C":"3"}. With no IDs at all, it returns an empty string.
	 */
	private String getChannelUserIDList(){
		StringBuilder sbChannelUserID = new StringBuilder();
		Set<String> channelNameSet = ChannelManager.getInstance().getChannelKeys();
		for(String channelName : channelNameSet){

			String channelID = ChannelManager.getInstance().getChannelID(channelName);

			if(TextUtils.isEmpty(channelID) == false){
				// The first entry opens the brace and quote. Each later entry closes the previous
				// value's quote and adds a comma. The closing quote and brace are added once after
				// the loop.
				if(sbChannelUserID.length() == 0){
					sbChannelUserID.append("{\"");
				}
				else{
					sbChannelUserID.append("\",\"");
				}
				sbChannelUserID.append(channelName);
				sbChannelUserID.append("\":\"");
				sbChannelUserID.append(channelID);
			}
		}
		if(sbChannelUserID.length() != 0){
			sbChannelUserID.append("\"}");
		}
		return sbChannelUserID.toString();
	}

	public static CustomerSupport getInstance() {
		return CustomerSupportHolder.instance;
	}
}
