/*
 * Shows bundled HTML help pages from the app's assets in a WebView, starting from the topic named
 * in the helptopic extra. topicToUrl picks the most specific localized help folder that contains
 * the topic. Links into the help folders are rerouted through it, so followed pages resolve the
 * same way. Back walks the WebView history before closing, and page state is saved and restored
 * across recreation.
 */
package com.ralnevex.rar;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class Help extends AppCompatActivity
{
  private static final String ASSET_PREFIX="file:///android_asset/";

  @Override
  public void onBackPressed()
  {
    WebView wv = findViewById(R.id.help_webview);
    if (wv.canGoBack())
      wv.goBack();
    else
      super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_help);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    WebView wv=findViewById(R.id.help_webview);

    wv.setWebViewClient(new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          if (url.startsWith(ASSET_PREFIX+"help/"))
          {
            String topic=url.substring(ASSET_PREFIX.length()+5);
            int slpos=topic.indexOf('/');
            if (slpos!=-1)
              topic=topic.substring(slpos+1);
            else
              topic=url.substring(url.lastIndexOf('/')+1);
            view.loadUrl(topicToUrl(topic));
          }
          else
            view.loadUrl(url);
          return true;
        }
      });

    if (savedInstanceState != null)
      wv.restoreState(savedInstanceState);
    else
      wv.loadUrl(topicToUrl(getIntent().getStringExtra("helptopic")));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    ((WebView) findViewById(R.id.help_webview)).saveState(outState);
  }

  String topicToUrl(String topic)
  {
    String lang=Locale.getDefault().getLanguage();
    String country=Locale.getDefault().getCountry();
    if (lang.equals("iw") /* Old Hebrew language name */)
      lang="he" /* New ISO 639-1 */;
    // Tries the language-and-region folder first, then the language only, then English: pt and BR
    // check help/pt-rBR, then help/pt, then help/en. If listing assets throws, the path reached so
    // far is used.
    String path="help/" + lang + "-r" + country;
    try {
      if (!Arrays.asList(getResources().getAssets().list(path)).contains(topic))
      {
        path="help/" + lang;
        if (!Arrays.asList(getResources().getAssets().list(path)).contains(topic))
          path="help/en";
      }
    }
    catch(IOException e) {
    }
    return ASSET_PREFIX+path+"/"+topic;
  }
}
