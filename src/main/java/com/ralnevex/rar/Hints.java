package com.ralnevex.rar;

import android.content.SharedPreferences;
import android.widget.Toast;

// Short hints shown as toasts, each only a limited number of times.
public class Hints
{
  // Preference keys counting how many times each hint was shown.
  static final String HINT_LONG_PRESS_TO_CLOSE = "hint_count_long_press_close";
  static final String HINT_LONG_PRESS_TO_SELECT = "hint_count_long_press_select";

  /**
   * hintId is the preference key holding the show count. After maxCount shows the hint never
   * appears again, and a maxCount of 0 or less disables it.
   */
  public static void showHint(int stringId, String hintId, int maxCount)
  {
    SharedPreferences pref = SystemF.getSharedPref();
    int count = pref.getInt(hintId, 0);
    if (count >= maxCount)
      return;
    SharedPreferences.Editor editor = pref.edit();
    // The count is stored before the toast is shown. apply updates the in-memory value at once, so
    // a repeated call sees the new count.
    editor.putInt(hintId, count + 1);
    editor.apply();
    Toast.makeText(App.ctx(), stringId, Toast.LENGTH_LONG).show();
  }
}
