package com.ralnevex.rar;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutRAR extends AppCompatActivity
{  
  /**
   * Counts logo taps for as long as the activity lives; only the logo click handler reads and
   * advances it.
   */
  int clickCount;
  public void btnok_clicked( View v )
  {
    setResult( RESULT_OK, new Intent() );
    finish();
  }

  @Override
  protected void onCreate( Bundle savedInstanceState )
  {
    SystemF.setTheme( this, 3 );
    super.onCreate( savedInstanceState );
    setContentView( R.layout.activity_about_rar );

    TextView tversion=(TextView) findViewById( R.id.about_rar_version );
    String appname=StrF.st(R.string.app_name);
    try
    {
      // If the package lookup fails, the name is shown without a version.
      appname+=" "+getPackageManager().getPackageInfo(getPackageName(), 0 ).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }
    appname=appname.replace("beta", StrF.st(R.string.about_beta));
    // For example, a version "1.0.build2" becomes "1.0 " + build word + " 2", which spaces the
    // build number apart.
    appname=appname.replace(".build", " "+StrF.st(R.string.about_build)+" ");

    tversion.setText(appname);

    TextView tcopyright=(TextView) findViewById( R.id.about_rar_copyright );
    int buildyear=RarJni.libGetBuildYear();
    tcopyright.setText(String.format(StrF.st(R.string.about_rar_copyright),2014,buildyear) );

    TextView ttrans=(TextView) findViewById( R.id.about_translator );
    String trans = StrF.st( R.string.about_translator );
    if (trans.contains("your_name") || trans.isEmpty()) // No translator specified.
      ttrans.setVisibility(View.GONE);
    else
      ttrans.setText(trans);

    TextView tpurchase=(TextView) findViewById( R.id.about_rar_purchase );
    String pname = RarPurchase.getInstance().getPurchaseName();
    if (pname==null || pname.isEmpty())
      tpurchase.setVisibility(View.GONE);
    else
      tpurchase.setText(pname);

    findViewById( R.id.about_logo ).setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View v )
      {
        Animation animation = AnimationUtils.loadAnimation( AboutRAR.this, R.anim.about_logo );
        // The count is read before it is incremented, so counts 0 and 1 animate the logo, count 2
        // animates the content view, and then the cycle repeats.
        if ((clickCount++)%3==2)
          v=findViewById( android.R.id.content );
        v.startAnimation( animation );
      }

    } );
  }
}
