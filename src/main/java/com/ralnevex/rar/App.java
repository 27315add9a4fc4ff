/*
 * Application subclass that stores its own instance on creation, so ctx() can return it from
 * anywhere. The stored instance stays null until onCreate runs.
 */
package com.ralnevex.rar;

import android.app.Application;

import java.util.ArrayList;

public class App extends Application
{
  private static App appContext = null;

  ArrayList<ListItem> fileList;

  ArrayList<ListItem> arcList;

  ArrayList<ListItem> arcListResult;

  public boolean libLoadError;

  @Override public void onCreate()
  {
    super.onCreate();
    appContext = this;
  }

  /**
   * Returns global application context.
   */
  public static App ctx()
  {
    return appContext;
  }
}
