/*
 * Writes info-level log lines; String.valueOf turns a null message into "null" before it reaches
 * Log.i.
 */
package net.tellafen.carRepairing.utils;

import android.util.Log;

public class Loger
{
  public static void i(String tag, String msg)
  {
    Log.i(tag, String.valueOf(msg));
  }
}
