package net.tellafen.carRepairing.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class ImageChooseUtil
{
  /**
   * The file path behind a picked image: a file URI's own path, or the data column of a content URI.
   */
  public static String getPath(Context context, Uri uri)
  {
    if (uri == null)
      return null;
    if ("file".equalsIgnoreCase(uri.getScheme()))
      return uri.getPath();
    Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
    if (cursor == null)
      return null;
    try
    {
      return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) : null;
    }
    finally
    {
      cursor.close();
    }
  }
}
