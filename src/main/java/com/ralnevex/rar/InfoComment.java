/*
 * Edits an archive comment and returns the text as the arccmt extra, with RESULT_OK only when it
 * differs from the text it was started with. The load button opens Browse to pick a file. Up to
 * about 200000 bytes of that file are read, decoded with the charset chosen by detectEncoding, and
 * placed in the editor in place of its current text.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;

// Returns -- intent.getStringExtra("arccmt")
public class InfoComment extends AppCompatActivity {
  /**
   * Returns the first of UTF-8, UTF-16LE and UTF-16BE that decodes data without error, so plain
   * ASCII picks UTF-8. If none succeeds it still returns UTF-16BE, and new String then substitutes
   * replacement characters for bad input.
   */
  public static Charset detectEncoding(byte[] data) {
    Charset[] encodings = {StandardCharsets.UTF_8, StandardCharsets.UTF_16LE, StandardCharsets.UTF_16BE};
    for (Charset encoding : encodings)
      if (isValidEncoding(data, encoding.name()))
        return encoding;
    return StandardCharsets.UTF_16BE;
  }

  public static boolean isValidEncoding(byte[] data, String encodingName) {
    Charset charset = Charset.forName(encodingName);
    // A fresh decoder reports malformed input instead of replacing it, which makes decode throw on
    // invalid bytes.
    CharsetDecoder decoder = charset.newDecoder();

    try {
      decoder.decode(ByteBuffer.wrap(data));
      return true;
    } catch (CharacterCodingException e) {
      return false;
    }
  }

  public void btncancel_clicked(View view)
  {
    setResult(RESULT_CANCELED);
    finish();
  }
  public void btnload_clicked(View view)
  {
    Intent intent = new Intent(this, Browse.class);
    intent.putExtra("browseflonly", false);
    intent.putExtra("browsetitle", R.string.browse_for_comment);
    // Browsing starts in the scoped start directory when scoped storage applies and one is set,
    // otherwise at the external storage root.
    String scoped_start_dir=ExFile.isScoped() ? ExFile.getScopedStartDir() : null;
    intent.putExtra("browsesrc", scoped_start_dir==null ? Environment.getExternalStorageDirectory().getAbsolutePath() : scoped_start_dir);
    intent.putExtra("browsenofolderonly", true);
    startActivityForResult(intent, 3);
  }
  public void btnsave_clicked(View view)
  {
    EditText cmttv=findViewById(R.id.info_comment_text);
    String cmttext = cmttv.getText().toString();
    String oldcmtext=getIntent().getStringExtra("arccmt");
    // Unchanged text cancels, so the caller skips rewriting the archive. A missing original never
    // equals, so any text is returned with RESULT_OK.
    if (cmttext.equals(oldcmtext))
      setResult(RESULT_CANCELED);
    else
    {
      Intent intent = new Intent();
      intent.putExtra("arccmt", cmttext);
      setResult(RESULT_OK, intent);
    }
    finish();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    switch(requestCode) {
      case 3: {
        if (resultCode == RESULT_OK) {
          String srcname = intent.getStringExtra("browseres");
          try (InputStream is = new FileInputStream(new File(srcname))) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];
            int bytesRead;

            // Reading stops once 200000 bytes are buffered. The size check runs before each write
            // of up to 1024 bytes, so as many as 201023 bytes can be kept.
            while ((bytesRead = is.read(buffer)) != -1 && outputStream.size() < 200000) {
              outputStream.write(buffer, 0, bytesRead);
            }

            byte[] fileData = outputStream.toByteArray();
            String cmttext = new String(fileData, detectEncoding(fileData));
            EditText cmttv=findViewById(R.id.info_comment_text);
            cmttv.setText(cmttext);

          } catch (IOException e) {
            MessageBox.show(this, 0, StrF.st(R.string.error_title), String.format(StrF.st(R.string.error_file_open), srcname), 46);
          }
        }
        break;
      }
    }
  }
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    SystemF.setTheme(this, 0);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_info_comment);

    Intent intent = getIntent();
    String cmttext=intent.getStringExtra("arccmt");
    EditText cmttv=findViewById(R.id.info_comment_text);
    cmttv.setText(cmttext);
  }
}
