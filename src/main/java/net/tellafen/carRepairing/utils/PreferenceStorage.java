/*
 * Wraps the app's private SharedPreferences file named by Constants.APP_NAME, storing the token,
 * the login flag, the push-setup flag and the new-order count. Each instance opens the same file
 * through MainApplication, so all instances share one state. Writes use apply: the in-memory value
 * changes at once and the disk write happens in the background.
 */
package net.tellafen.carRepairing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import net.tellafen.carRepairing.MainApplication;

public class PreferenceStorage
{
  private static final String TOKEN = "token";
  private static final String LOGIN = "login";
  private static final String INIT_PUSH = "initPush";
  private static final String NOTIFY_NUM = "notifyNum";

  private final SharedPreferences preferences;

  public PreferenceStorage()
  {
    preferences = MainApplication.getInstance().getSharedPreferences(Constants.APP_NAME, Context.MODE_PRIVATE);
  }

  public String getToken()
  {
    // Returns an empty string when no token has been saved.
    return preferences.getString(TOKEN, "");
  }

  public void setToken(String token)
  {
    preferences.edit().putString(TOKEN, token).apply();
  }

  public boolean isLogin()
  {
    return preferences.getBoolean(LOGIN, false);
  }

  public void setLogin(boolean login)
  {
    preferences.edit().putBoolean(LOGIN, login).apply();
  }

  public boolean hasInitPush()
  {
    return preferences.getBoolean(INIT_PUSH, false);
  }

  public void initPush(boolean init)
  {
    preferences.edit().putBoolean(INIT_PUSH, init).apply();
  }

  /**
   * Counts one more new-order message and returns the count so far.
   */
  public int addNotifyNum()
  {
    // A missing count reads as 0, so the first call returns 1; with 2 stored, the call returns 3.
    int num = preferences.getInt(NOTIFY_NUM, 0) + 1;
    preferences.edit().putInt(NOTIFY_NUM, num).apply();
    return num;
  }

  public void clearNotifyNum()
  {
    // Removing the key makes the next addNotifyNum start again at 1.
    preferences.edit().remove(NOTIFY_NUM).apply();
  }

  public void clear()
  {
    // Removes every key, including the token and the login flag.
    preferences.edit().clear().apply();
  }
}
