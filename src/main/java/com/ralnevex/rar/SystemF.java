/*
 * Static platform helpers shared by the activities: notification sound, clipboard, CPU and memory
 * estimates, locale and theme setup, font scaling, and most-recent-first string lists stored as
 * one JSON array per preference. Most of them read the default shared preferences through
 * getSharedPref, which relies on App.ctx(). prefStringsAppend combines prefStringsRead and
 * prefStringsSave. setTheme is called by activities before super.onCreate.
 */
package com.ralnevex.rar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SystemF
{
  /**
   * Plays the default notification sound only when prefs_sound is on. Any failure to get or play
   * the ringtone is swallowed.
   */
  public static void alarm()
  {
    SharedPreferences sharedPref = getSharedPref();
    if (sharedPref.getBoolean("prefs_sound", false))
      try
      {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(App.ctx(), sound);
        r.play();
      }
      catch (Exception ignore)
      {
      }
  }

  public static void copyToClipboard(String text)
  {
    android.content.ClipboardManager clipmgr = (android.content.ClipboardManager) App.ctx().getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipmgr != null)
    {
      // The label is at most the first 10 characters, so "abc" gives "abc".
      String clipPlainLabel = text.substring(0, Math.min(10, text.length())); // Label, not important.
      ClipData clip = ClipData.newPlainText(clipPlainLabel, text);
      clipmgr.setPrimaryClip(clip);
    }
  }

  // Larger of the CPU entries in sysfs and the processors reported by the runtime.
  public static int getCpuNumber()
  {
    // If the sysfs folder can't be listed, the resulting exception is caught and the sysfs count
    // stays 0. For example, cpu0 to cpu7 with a runtime count of 4 gives 8. The result is at least
    // 1.
    int cpuCount = 0;
    try
    {
      File dir = new File("/sys/devices/system/cpu");
      File[] fileList = dir.listFiles();
      for (File file : fileList)
        if (file.getName().matches("cpu[0-9]+"))
          cpuCount++;
    }
    catch (Exception ignore)
    {
    }
    int jvmCpuCount = 0;
    Runtime runtime = Runtime.getRuntime();
    if (runtime != null)
      jvmCpuCount = runtime.availableProcessors();
    cpuCount = Math.max(cpuCount, jvmCpuCount);
    if (cpuCount <= 0)
      cpuCount = 1;
    return cpuCount;
  }

  // Free memory portion we are allowed to operate.
  @SuppressLint("ObsoleteSdkInt")
  public static long getFreeMem()
  {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) App.ctx().getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    // From API 16 this uses total memory minus the low-memory threshold, and on earlier versions
    // available memory minus the threshold.
    long freeMem = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? mi.totalMem - mi.threshold : mi.availMem - mi.threshold;
    // 64 * 1024 * 1024 = 67,108,864, which fits in int before widening. The result is never below
    // this floor.
    final long allowedMem = 64 * 1024 * 1024; // 64 MB minimal.
    if (freeMem < allowedMem)
      freeMem = allowedMem;

    return freeMem;
  }

  /**
   * Returns display language names. Locales sharing a language, such as US and UK English, give
   * repeated names.
   */
  public static String[] getLocales()
  {
    Locale[] locales = Locale.getAvailableLocales();
    ArrayList<String> list = new ArrayList<>();
    for (Locale locale : locales)
    {
      String language = locale.getDisplayLanguage();
      list.add(language);
    }
    return list.toArray(new String[0]);
  }

  public static SharedPreferences getSharedPref()
  {
    return PreferenceManager.getDefaultSharedPreferences(App.ctx());
  }

  private static boolean isBlackTheme()
  {
    // Theme names are exact matches. An unset theme is "", which is neither black nor light, so
    // setTheme falls back to the dark styles.
    return getSharedPref().getString("prefs_theme", "").equals("Black");
  }

  public static boolean isLightTheme()
  {
    String name = getSharedPref().getString("prefs_theme", "");
    return name.equals("HoloLight") || name.equals("Light");
  }

  public static boolean isRTL()
  {
    // Judged by the directionality of the first character of the default locale's display name.
    Locale def = Locale.getDefault();
    return Character.getDirectionality(def.getDisplayName().charAt(0)) != Character.DIRECTIONALITY_LEFT_TO_RIGHT;
  }

  public static boolean isSymlink(File file)
  {
    String absolutePath = file.getAbsolutePath();
    String canonicalPath;
    try
    {
      canonicalPath = file.getCanonicalPath();
    }
    catch (IOException e1)
    {
      return false;
    }
    // Only a differing absolute and canonical path counts, and an IOException gives false.
    return !absolutePath.equals(canonicalPath);
  }

  /**
   * Removes every existing copy of string, puts it first and keeps at most maxSize entries. For
   * example, [a, b, c] with b appended and maxSize 2 gives [b, a].
   */
  public static void prefStringsAppend(String pref, String string, int maxSize)
  {
    SharedPreferences shPref = SystemF.getSharedPref();
    ArrayList<String> list = prefStringsRead(shPref, pref);
    while (list.remove(string)) {}
    list.add(0, string);
    if (list.size() > maxSize)
      list = new ArrayList<>(list.subList(0, maxSize));
    SharedPreferences.Editor editor = shPref.edit();
    SystemF.prefStringsSave(editor, pref, list);
    editor.apply();
  }

  /**
   * A missing key reads as "[]". Malformed JSON is caught and gives an empty list.
   */
  public static ArrayList<String> prefStringsRead(SharedPreferences shPref, String pref)
  {
    ArrayList<String> list = new ArrayList<>();
    try
    {
      JSONArray jsonArray = new JSONArray(shPref.getString(pref, "[]"));
      for (int i = 0; i < jsonArray.length(); i++)
        list.add(jsonArray.getString(i));
    }
    catch (Exception ignore)
    {
    }

    return list;
  }

  public static void prefStringsSave(SharedPreferences.Editor editor, String prefName, List<String> list)
  {
    JSONArray jsonArray = new JSONArray(list);
    editor.putString(prefName, jsonArray.toString());
  }

  /**
   * prefs_fontsize is an integer sp offset added to the label's current size. getTextSize is in
   * pixels, so it is divided by scaledDensity first: 14 sp with "2" becomes 16 sp. A non-numeric
   * or 0 offset, a null label, or a non-positive result leaves the size unchanged.
   */
  public static void scaleFont(Context context, TextView label)
  {
    float origLabelSize = 0, fontScale = 0;
    SharedPreferences sharedPref = getSharedPref();
    String sizeOffset = sharedPref.getString("prefs_fontsize", "0");
    try
    {
      fontScale = Integer.parseInt(sizeOffset);
    }
    catch (NumberFormatException ignore)
    {
    }

    if (fontScale == 0 || label == null)
      return;
    float densityScale = context.getResources().getDisplayMetrics().scaledDensity;
    origLabelSize = label.getTextSize() / densityScale;

    float newSize = origLabelSize + fontScale;
    if (newSize > 0)
      label.setTextSize(newSize);
  }

  public static void setLocale(Activity activity, String localeName)
  {
    // Locale name is either "language" or "language_COUNTRY".
    String parts[] = localeName.split("_");
    Locale locale;
    // "de" gives Locale("de") and "pt_BR" gives Locale("pt", "BR"). Parts after the second are
    // ignored.
    if (parts.length < 2)
      locale = new Locale(localeName);
    else
      locale = new Locale(parts[0], parts[1]);

    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    DisplayMetrics dm = activity.getBaseContext().getResources().getDisplayMetrics();
    // Updates both the JVM default and the activity's base resources, so later string lookups use
    // the new locale.
    activity.getBaseContext().getResources().updateConfiguration(config, dm);
  }

  public static void setTheme(AppCompatActivity activity, int type)
  {
    // Theme style depends on the activity type and the selected color theme.
    boolean bLight = isLightTheme();
    boolean bBlack = isBlackTheme();

    // Type 1 has no action bar, 2 is dialog-when-large, 3 is dialog, 4 is dialog without an action
    // bar, and any other value is the plain theme. Black is checked before light.
    int themeRes =
        type == 1 ? (bBlack ? R.style.BlackThemeNoActionBar : bLight ? R.style.LightThemeNoActionBar : R.style.DarkThemeNoActionBar) :
            type == 2 ? (bBlack ? R.style.BlackTheme_DialogWhenLarge : bLight ? R.style.LightTheme_DialogWhenLarge : R.style.DarkTheme_DialogWhenLarge) :
                type == 3 ? (bBlack ? R.style.BlackTheme_Dialog : bLight ? R.style.LightTheme_Dialog : R.style.DarkTheme_Dialog) :
                    type == 4 ? (bBlack ? R.style.BlackTheme_Dialog_NoActionBar : bLight ? R.style.LightTheme_Dialog_NoActionBar : R.style.DarkTheme_Dialog_NoActionBar) :
                        (bBlack ? R.style.BlackTheme : bLight ? R.style.LightTheme : R.style.DarkTheme);

    activity.setTheme(themeRes);

    SharedPreferences sharedPref = getSharedPref();
    boolean bHideNotifyBar = sharedPref.getBoolean("prefs_hide_notifybar", false);
    // When prefs_hide_notifybar is on, the window is made fullscreen, which hides the status bar.
    if (bHideNotifyBar)
      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

} // public class SystemF
