/*
 * Static string helpers: hex encoding, short human-readable sizes, space-grouped numbers, resource
 * lookup through the application context, and truncation that keeps the end of a string.
 */
package com.ralnevex.rar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class StrF
{
  /**
   * Each byte becomes two lowercase hex digits, high nibble first. Masking with 0xFF stops sign
   * extension, so byte -1 gives "ff".
   */
  public static String bytesToHex(byte[] bytes)
  {
    final char[] hexArray = "0123456789abcdef".toCharArray();
    char[] hexChars = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++)
    {
      int v = bytes[i] & 0xFF;
      hexChars[i * 2] = hexArray[v >>> 4];
      hexChars[i * 2 + 1] = hexArray[v & 0xF];
    }
    return new String(hexChars);
  }

  /**
   * Divides by 1024 while the value is at least 1000. Values of 100 and up get no decimals, 10 and
   * up get one, and smaller values get two. For example, 1500 becomes 1500/1024 = 1.46 followed by
   * the kb string.
   */
  public static String getShortSize(long fileSize)
  {
    // Magic value for fake file sizes.
    if (fileSize >= 0x7fffffff7fffffffL)
      return "?";

    float fSize = fileSize;
    int unit = 0;
    final int[] sizeunits = {R.string.b, R.string.kb, R.string.mb, R.string.gb, R.string.tb};
    // The unit bound stops at the last entry, so very large values stay in that unit instead of
    // running past the array.
    for (; fSize >= 1000 && unit < sizeunits.length - 1; unit++, fSize /= 1024)
      ;

    DecimalFormatSymbols symb = DecimalFormatSymbols.getInstance();
    String sizeStr;
    if (fSize >= 100)
      sizeStr = new DecimalFormat("#", symb).format(fSize);
    else if (fSize >= 10)
      sizeStr = new DecimalFormat("#.#", symb).format(fSize);
    else
      sizeStr = new DecimalFormat("#.##", symb).format(fSize);

    return sizeStr + " " + st(sizeunits[unit]);
  }

  /**
   * Groups thousands with spaces, so 1234567 gives "1 234 567". A long never has a fraction, so no
   * decimals appear.
   */
  public static String spaceFormat(long numValue)
  {
    DecimalFormatSymbols symb = DecimalFormatSymbols.getInstance();
    symb.setGroupingSeparator(' ');
    String pattern = "###,###.##";
    DecimalFormat decimalFormat = new DecimalFormat(pattern, symb);
    return decimalFormat.format(numValue);
  }

  public static String st(int resID)
  {
    return App.ctx().getResources().getString(resID);
  }

  // Keeps the last maxLength characters, prefixed with an ellipsis.
  public static String truncate(String srcString, int maxLength)
  {
    // For example, truncate("abcdef", 3) gives "…def": the ellipsis plus maxLength characters.
    if (srcString.length() <= maxLength)
      return srcString;
    return "\u2026" + srcString.substring(srcString.length() - maxLength);
  }
}
