/*
 * Joins car details into one display line, counts Chinese characters plus English words, and tests
 * strings for null or empty.
 */
package net.tellafen.carRepairing.utils;

public class StringUtil
{
  public static String formateCarInfo(String carNum, String brand, String model, String color)
  {
    // Two spaces precede the color; null arguments appear as the text null.
    return carNum + " " + brand + " " + model + "  " + color;
  }

  // Counts Chinese characters plus English words in the trimmed string
  public static int getCharacterNum(String str)
  {
    int numEng = 0;
    int numChi = 0;
    int numCha = 0;
    boolean wordBegin = false;
    String trimmed = str.trim();
    for (int index = 0; index < trimmed.length(); index++)
    {
      char c = trimmed.charAt(index);
      // A space closes any word in progress, so "hi 你好!" yields one word, two Chinese characters
      // and one other symbol, returning 3.
      if (Character.isSpaceChar(c))
      {
        if (wordBegin)
        {
          numEng++;
          wordBegin = false;
        }
      }
      else if (c >= '\u4E00' && c <= '\uFA29')
        numChi++;
      else if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))
        wordBegin = true;
      else
        numCha++;
    }
    // Counts a final word that no trailing space closed.
    if (wordBegin)
      numEng++;
    System.out.println("汉字个数：" + numChi);
    System.out.println("单词个数：" + numEng);
    System.out.println("其他符号：" + numCha);
    return numChi + numEng;
  }

  public static boolean isNull(String str)
  {
    return ("".equals(str)) || (str == null);
  }
}
