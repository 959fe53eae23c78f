/*
 * Stores per-player boolean flags in one private SharedPreferences file. It records whether a pair
 * of Google IDs has been marked as mapped, and whether the auto sign-in check was done for the
 * current session's player. Each public method opens the static preferences handle on first use.
 * With a null context, nothing is written and loads return false. Keys are built by string
 * concatenation, so a null ID becomes the text "null" inside the key.
 */
package com.zalvovan.googleplus;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvovan.Session;

public class GoogleMappingDataManager {

  public static final String SETTING_FILENAME = "ZalvovanS.GoogleMapping";
  
  /**
   * Shared by all callers; only the first non-null context passed in opens it, and later contexts
   * are ignored.
   */
  private static SharedPreferences preference;
  
  private static void createPreference(Context context)
  {
    if (preference == null)
      preference = context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
  }
  
  public static void saveMapping(Context context, String googlePlusId, String googleGameId)
  {
    if (context != null)
    {
      createPreference(context);
      
      // For example, IDs "a" and "b" give the key "a_b_mapped"; only true is ever written, so a
      // pair cannot be unmarked here.
      String key = getMappingKey(googlePlusId, googleGameId);
      SharedPreferences.Editor editor = preference.edit();
      editor.putBoolean(key, true);
      // commit writes to disk synchronously, so the caller blocks until the write finishes.
      editor.commit();
    }
  }
  
  public static boolean loadMapping(Context context, String googlePlusId, String googleGameId)
  {
    boolean isMapped = false;
    if (context != null)
    {
      createPreference(context);
      String key = getMappingKey(googlePlusId, googleGameId);
      isMapped = preference.getBoolean(key, false);
    }
    return isMapped;
  }
  
  
  
  
  public static void saveAutoSignCheck(Context context)
  {
    if (context != null)
    {
      createPreference(context);
      
      // One flag per player, taken from Session at call time, so the session must already hold the
      // right player ID.
      String key = "checkAutoSignIn_" + Session.getInstance().getPlayerID();
      
      SharedPreferences.Editor editor = preference.edit();
      editor.putBoolean(key, true);
      editor.commit();
    }
  }
  
  public static boolean loadAutoSignCheck(Context context)
  {
    boolean checkAutoSignIn = false;
    if (context != null)
    {
      createPreference(context);
      
      String key = "checkAutoSignIn_" + Session.getInstance().getPlayerID();
      
      checkAutoSignIn = preference.getBoolean(key, false);
    }
    return checkAutoSignIn;
  }
  
  
  private static String getMappingKey(String googlePlusId, String googleGameId)
  {
    return googlePlusId + "_" + googleGameId + "_mapped";
  }
}
