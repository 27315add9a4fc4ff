/*
 * Asks what to do when a target file already exists, showing details of the file on disk and of
 * the incoming one. The choice comes back as a "resstr" code built from the constants. The name
 * field starts with the existing name; editing it turns Replace into a rename, and Rename refuses
 * an unchanged name. The "fnoren" extra disables both rename choices.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.util.Date;

public class AskReplace extends AppCompatActivity
{
  /**
   * RENAME is followed by the new name in the result string; the other codes are sent alone.
   */
  public static final String REPLACE = "Y";
  public static final String REPLACE_ALL = "AY";
  public static final String SKIP = "N";
  public static final String SKIP_ALL = "AN";
  public static final String RENAME = "R";
  public static final String RENAME_AUTO = "AR";
  public static final String CANCEL = "C";

  private void result( String res )
  {
    Intent intent = new Intent();
    intent.putExtra( "resstr", res );
    setResult( RESULT_OK, intent );
    finish();
  }

  public void btncancel_clicked( View v )
  {
    result( CANCEL );
  }

  public void btnhelp_clicked( View v )
  {
    Intent intent=new Intent( this, Help.class );
    intent.putExtra( "helptopic", "ask_replace.html" );
    startActivity( intent );
  }

  public void btnrename_clicked( View v )
  {
    EditText nameedit = (EditText) findViewById( R.id.askreplace_filename2 );
    final String name = nameedit.getText().toString();
    Intent intent = getIntent();
    String fname = intent.getStringExtra( "fname" );
    // With an unchanged name the dialog stays open and a toast asks for a new name.
    if (name.equals(fname))
    {
      Toast.makeText( this, R.string.rename_enter_name, Toast.LENGTH_SHORT ).show();
      return;
    }
    result( RENAME+name );
  }

  public void btnrenameauto_clicked( View v )
  {
    result( RENAME_AUTO );
  }

  public void btnreplace_clicked( View v )
  {
    EditText nameedit = (EditText) findViewById( R.id.askreplace_filename2 );
    final String name = nameedit.getText().toString();
    final Intent intent = getIntent();
    final String fname = intent.getStringExtra( "fname" );
    final boolean same = name.equals(fname);
    // If the name was edited, for example from "a.txt" to "b.txt", Replace returns "Rb.txt" rather
    // than "Y".
    result( same ? REPLACE : RENAME+name );
  }

  public void btnreplaceall_clicked( View v )
  {
    result( REPLACE_ALL );
  }

  public void btnskip_clicked( View v )
  {
    result( SKIP );
  }

  public void btnskipall_clicked( View v )
  {
    result( SKIP_ALL );
  }

  @Override protected void onCreate( Bundle savedInstanceState )
  {
    SystemF.setTheme( this, 2 );

    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_ask_replace );
    Intent intent = getIntent();

    String fname = intent.getStringExtra( "fname" );
    if (intent.getBooleanExtra("fnoren",false))
    {
      TextView tvrename=(TextView) findViewById( R.id.askreplace_rename );
      tvrename.setEnabled( false );
      TextView tvrenameauto=(TextView) findViewById( R.id.askreplace_renameauto );
      tvrenameauto.setEnabled( false );
    }

    TextView inf1_text=(TextView) findViewById( R.id.askreplace_filename1 );
    inf1_text.append( fname );

    EditText nameedit = (EditText) findViewById( R.id.askreplace_filename2 );
    nameedit.append( fname );

    String info="";
    // The first info line describes the file currently on disk at fname. It stays empty if no such
    // file exists.
    ExFile f=new ExFile( fname );
    if (f.exists())
    {
      info=f.length()+" "+StrF.st( R.string.bytes );
      Date lastmodified=new Date( f.lastModified() ); // f.lastModified is UNIX time in ms, Date is also.
      DateFormat sdf = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
      info+=", "+StrF.st( R.string.modified_on )+" "+sdf.format( lastmodified );
    }
    TextView ed_info1=(TextView) findViewById( R.id.askreplace_info1 );
    ed_info1.setText( info );

    // The second info line describes the incoming file, built from the "fsize" and "fmtime"
    // extras.
    long fsize = intent.getLongExtra( "fsize", 0 );
    info="";
    // The size is left out when it is not below this limit.
    if (fsize<0x0FFFFFFFFFFFFFFFL)
      info +=fsize+" "+StrF.st( R.string.bytes );

    long fmtime = intent.getLongExtra( "fmtime", 0 );
    if (fmtime!=0)
    {
      // Unlike lastModified above, fmtime arrives in seconds, so it is scaled to milliseconds; for
      // example, 1000 becomes 1,000,000. Zero means no time was given.
      Date lastmodified=new Date( fmtime*1000 );
      DateFormat sdf = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT );
      info+=", "+StrF.st( R.string.modified_on )+" "+sdf.format(lastmodified);
    }
    TextView ed_info2=(TextView) findViewById( R.id.askreplace_info2 );
    ed_info2.setText( info );
  }
}
