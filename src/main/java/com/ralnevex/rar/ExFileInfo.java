package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

// Before API 24 explains that the SD card root folder is to be chosen in the document tree that
// opens next. OK returns the "resint" request code to ExFile.onActivityResult, back cancels.
public class ExFileInfo extends AppCompatActivity
{
  public void btnok_clicked(View v)
  {
    Intent result = new Intent();
    // Returns the request code the caller passed, so ExFile can tell which request was confirmed.
    // It is 0 if none was given.
    result.putExtra("resint", getIntent().getIntExtra("resint", 0));
    setResult(RESULT_OK, result);
    finish();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // The theme is set before super.onCreate, so it applies when the window and views are created.
    SystemF.setTheme(this, 3);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_ex_file_info);
  }
}
