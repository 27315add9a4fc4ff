/*
 * Asks for the path of the next archive volume, prefilled from the "arcname" extra. The reply is
 * returned as "resstr": "Y" plus the typed path, or "C" for cancel. A Browse pick, requested with
 * code 3, replaces the whole path.
 */
package com.ralnevex.rar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class AskNextVolume extends AppCompatActivity
{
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
    intent.putExtra( "browseflonly", false );
    intent.putExtra( "browsetitle", R.string.browse_for_archive );
    EditText nameedit = (EditText) findViewById( R.id.asknextvol_name );
    String name = nameedit.getText().toString();
    String src = PathF.removeNameFromPath( name );
    // An empty folder, as with a bare file name, makes browsing start at the root.
    if (src.isEmpty())
      src="/";
    intent.putExtra("browsesrc",src);
    // Filters Browse by the current name's extension, prefixed with a dot.
    String data[]= { "."+PathF.getExt( name ) };
    intent.putExtra( "browseflt", data );
    startActivityForResult( intent, 3 );
  }

  public void btncancel_clicked( View v )
  {
    result( "C" );
  }

  public void btnok_clicked( View v )
  {
    EditText nameedit = (EditText) findViewById( R.id.asknextvol_name );
    String name = nameedit.getText().toString();
    // The path is sent as typed, even if empty. For example, "/x/a.part2.rar" becomes
    // "Y/x/a.part2.rar".
    String res="Y"+name;
    result( res );
  }

  @Override public void onActivityResult( int requestCode, int resultCode, Intent data )
  {
    super.onActivityResult( requestCode, resultCode, data );
    if (requestCode == 3 && resultCode == RESULT_OK)
    {
      String fn = data.getStringExtra( "browseres" );
      EditText nameedit = (EditText) findViewById( R.id.asknextvol_name );
      // Unlike the create-volume dialog, the chosen file replaces the whole field.
      nameedit.setText( fn );
      nameedit.setSelection( nameedit.getText().length()  );
    }
  }

  @Override protected void onCreate( Bundle savedInstanceState )
  {
    SystemF.setTheme( this, 2 );

    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_ask_next_volume );
    Intent intent = getIntent();

    String name = intent.getStringExtra( "arcname" );
    EditText nameedit = (EditText) findViewById( R.id.asknextvol_name );
    nameedit.append( name );
  }
}
