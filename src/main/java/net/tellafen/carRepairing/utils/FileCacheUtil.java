/*
 * Builds timestamped JPEG names and resolves an image cache folder under external storage,
 * creating it when missing.
 */
package net.tellafen.carRepairing.utils;

import android.os.Environment;

import java.io.File;

public class FileCacheUtil
{
  public static final String CACHE = "DKYC";
  public static final String IMAGE_CACHE = "IMAGE";

  public static String createImageName()
  {
    return "IMAGE_" + System.currentTimeMillis() + ".jpg";
  }

  public static String getImageCachePath()
  {
    String cachePath = getStoragePath() + "/" + CACHE + "/" + IMAGE_CACHE;
    File cacheFile = new File(cachePath);
    // The mkdirs result is ignored, so the path is returned even if creation fails.
    cacheFile.mkdirs();
    return cacheFile.getAbsolutePath();
  }

  private static String getStoragePath()
  {
    return Environment.getExternalStorageDirectory().getAbsolutePath();
  }
}
