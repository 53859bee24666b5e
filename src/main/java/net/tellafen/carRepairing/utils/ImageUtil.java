package net.tellafen.carRepairing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil
{
  /**
   * Decodes the image at path, keeping one pixel in scale along each side.
   */
  public static Bitmap getReduceBitmap(String path, int scale)
  {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inSampleSize = scale;
    return BitmapFactory.decodeFile(path, options);
  }
}
