/*
 * Asks for a volume's file name and size and returns the answer as one "resstr" string. The browse
 * button picks a folder in Browse and swaps it into the name field, keeping the file name.
 * onCreate fills the size controls through VolumeSize from the "volsize" extra, and VolumeSize
 * reads them back on confirm.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

public class AskCreateVolume extends AppCompatActivity
{
  private void btnsuccess_clicked(boolean createall)
  {
    EditText nameedit = (EditText) findViewById( R.id.askcreatevol_name );
    String name = nameedit.getText().toString();

    AutoCompleteTextView sizeedit = (AutoCompleteTextView) findViewById(R.id.askcreatevol_volsize);
    Spinner sizeitem = (Spinner) findViewById(R.id.askcreatevol_volsizeitem);
    long size = VolumeSize.getVolSize(sizeedit, sizeitem);

    // "A" means create all and "Y" means create this one. For example, size 1048576 and name
    // "/x/a.rar" give "Y1048576|/x/a.rar". The size holds no "|", so the first "|" separates the
    // size from the name.
    String res = (createall ? "A" : "Y") + size + "|" + name;
    result( res );
  }

  private void result( String res )
  {
    Intent intent = new Intent();
    intent.putExtra( "resstr", res );
    setResult( RESULT_OK, intent );
    finish();
  }

  public void btnbrowse_clicked( View v )
  {
    Intent intent=new Intent( this, Browse.class );
    intent.putExtra( "browseflonly", true );
    intent.putExtra( "browsetitle", R.string.browse_for_folder );
    EditText nameedit = (EditText) findViewById( R.id.askcreatevol_name );
    String name = nameedit.getText().toString();
    // Browsing starts in the folder of the name currently typed.
    String src = PathF.removeNameFromPath(name);
    intent.putExtra( "browsesrc", src );
    // Request code 3 is matched in onActivityResult.
    startActivityForResult( intent, 3 );
  }

  public void btncancel_clicked( View v )
  {
    // Cancel sends "C" through the same resstr result with RESULT_OK, not RESULT_CANCELED.
    result( "C" );
  }

  public void btncreate_clicked( View v )
  {
    btnsuccess_clicked( false );
  }

  public void btncreateall_clicked( View v )
  {
    btnsuccess_clicked( true );
  }

  @Override public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    if (requestCode == 3 && resultCode == RESULT_OK)
    {
      String dir = data.getStringExtra( "browseres" );
      dir = PathF.addEndSlash( dir );
      EditText nameedit = (EditText) findViewById( R.id.askcreatevol_name );
      final String name = nameedit.getText().toString();
      // Keeps the typed file name and replaces only its folder with the chosen one.
      nameedit.setText( PathF.addEndSlash(dir)+PathF.pointToName(name) );
      nameedit.setSelection( nameedit.getText().length()  );
    }
  }

  @Override protected void onCreate( Bundle savedInstanceState )
  {
    SystemF.setTheme( this, 2 );

    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_ask_create_volume );
    Intent intent = getIntent();

    String name = intent.getStringExtra( "arcname" );
    EditText nameedit = (EditText) findViewById( R.id.askcreatevol_name );
    nameedit.append( name );

    AutoCompleteTextView sizeedit = (AutoCompleteTextView) findViewById(R.id.askcreatevol_volsize);
    Spinner sizeitem = (Spinner) findViewById(R.id.askcreatevol_volsizeitem);
    VolumeSize.fillVolSizeList(this,sizeedit,sizeitem);
    VolumeSize.fillVolItemList(this,sizeitem);
    // The size is 0 when the caller passes none.
    long size=intent.getLongExtra("volsize",0);
    VolumeSize.setVolSizeValue(sizeedit,sizeitem, size);
  }
}
