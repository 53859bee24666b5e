/*
 * Exposes the application's short name as a static string.
 */
package net.tellafen.carRepairing.utils;

public class Constants
{
  public static String APP_NAME = "DKYC";
}
