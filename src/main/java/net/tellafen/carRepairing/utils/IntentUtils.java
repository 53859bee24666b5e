/*
 * Starts system screens from a given context: the dialer prefilled with a number, or a viewer for
 * a URL.
 */
package net.tellafen.carRepairing.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils
{
  public static void phone(Context context, String mobile)
  {
    // ACTION_DIAL only opens the dialer and places no call, so no call permission is needed.
    context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
  }

  public static void openExplore(Context context, String url)
  {
    // If no installed app handles the URL, startActivity throws ActivityNotFoundException.
    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
