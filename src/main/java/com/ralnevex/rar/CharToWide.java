package com.ralnevex.rar;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

// Character sets for archive names stored in a legacy single or double byte encoding rather than
// Unicode. The "prefs_arc_charset" setting holds the charset name chosen from getLocaleNames().
public class CharToWide
{
  // Language tag and the encoding archivers of that language used for names.
  private static final String[][] LOCALE_CHARSETS = {
    {"en", "IBM437"},
    {"de", "IBM850"}, {"fr", "IBM850"}, {"es", "IBM850"}, {"it", "IBM850"}, {"pt", "IBM850"},
    {"nl", "IBM850"}, {"sv", "IBM850"}, {"da", "IBM850"}, {"nb", "IBM850"}, {"fi", "IBM850"},
    {"pl", "IBM852"}, {"cs", "IBM852"}, {"sk", "IBM852"}, {"hu", "IBM852"}, {"ro", "IBM852"},
    {"hr", "IBM852"}, {"sl", "IBM852"},
    {"ru", "IBM866"}, {"uk", "IBM866"}, {"be", "IBM866"}, {"bg", "IBM866"},
    {"el", "x-IBM737"}, {"tr", "IBM857"}, {"he", "IBM862"}, {"ar", "IBM864"},
    {"lt", "IBM775"}, {"lv", "IBM775"}, {"et", "IBM775"},
    {"ja", "Shift_JIS"}, {"zh-CN", "GBK"}, {"zh-TW", "Big5"}, {"ko", "EUC-KR"},
    {"th", "x-IBM874"}, {"vi", "windows-1258"}
  };

  /**
   * Used when no table entry matches the locale, or when the matching charset is not supported on
   * this system.
   */
  private static final String DEFAULT_CHARSET = "IBM437";

  // Display name, such as "Russian (IBM866)", mapped to the charset name, sorted by display name.
  // Charsets the system does not support are left out.
  public Map<String, String> getLocaleNames()
  {
    TreeMap<String, String> names = new TreeMap<>();
    // UTF-8 is always offered, whatever the table's charsets the system supports.
    names.put("Unicode (UTF-8)", "UTF-8");
    for (String[] lc : LOCALE_CHARSETS)
      if (Charset.isSupported(lc[1]))
        names.put(Locale.forLanguageTag(lc[0]).getDisplayName() + " (" + lc[1] + ")", lc[1]);
    return names;
  }

  // Charset name for the current locale: language and country first, then language only.
  public String getDefaultLocale()
  {
    Locale locale = Locale.getDefault();
    // The language tag has the new ISO codes, such as "he" for Hebrew, that the table uses.
    String language = locale.toLanguageTag().split("-")[0];
    // A locale with no country gives a tag like "ru-", which matches no entry, so the language
    // pass below decides.
    String tag = language + "-" + locale.getCountry();
    for (String[] lc : LOCALE_CHARSETS)
      if (lc[0].equals(tag) && Charset.isSupported(lc[1]))
        return lc[1];
    // This pass is by language only, so "de-AT" finds "de". A "zh" locale with an unlisted country
    // falls through to DEFAULT_CHARSET.
    for (String[] lc : LOCALE_CHARSETS)
      if (lc[0].equals(language) && Charset.isSupported(lc[1]))
        return lc[1];
    return DEFAULT_CHARSET;
  }
}
