/*
 * Shows a subscription prompt dialog no more than once a minute and holds it back while the app is
 * paused. Activities report pause and resume through the static methods, so a prompt requested
 * while paused appears on the next resume. The dialog only appears when a local price is known.
 * The user's choice goes back to a hosting MainActivity as command 50.
 */
package com.ralnevex.rar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class AdsNotify extends DialogFragment
{
  /**
   * This is 60,000 ms, and requests that come closer together than this are dropped.
   */
  private static final int MIN_TIME_BETWEEN_NOTIFY=60*1000;
  private static final String PREF_LAST_SHOWN="adsnotify_lastshown";
  static boolean activityPaused=false;
  static long lastShowTime; // Kept in memory only, reset on app restart.
  static boolean pendingMessage=false;

  public static void activityPaused()
  {
    activityPaused=true;
  }

  public static void activityResumed(AppCompatActivity activity)
  {
    activityPaused=false;
    if (pendingMessage)
      showMessage(activity);
  }

  /**
   * Sends resultCode -1 when the user chose to subscribe and 0 otherwise. Hosts other than
   * MainActivity get no callback.
   */
  private void result( boolean subscribe )
  {
    FragmentActivity activity = getActivity();
    if (activity instanceof MainActivity)
      ((MainActivity)activity).onCommandResult( 50, subscribe ? -1 : 0, null );
  }

  public static void show(AppCompatActivity activity)
  {
    long currentTime=System.currentTimeMillis();
    if (currentTime-lastShowTime < MIN_TIME_BETWEEN_NOTIFY) // Time between notifications is too small, skip notification.
      return;
    // The time is stamped before the pause check, so a deferred prompt also starts the one-minute
    // wait.
    lastShowTime=currentTime;

    if (activityPaused) // Do not display notification if user exited the app, show when he returns.
      pendingMessage=true;
    else
      showMessage(activity);
  }

  private static void showMessage(AppCompatActivity activity)
  {
    // The flag is cleared first, so a prompt that is skipped for lack of a price, or whose show
    // throws an IllegalStateException, is not retried on later resumes.
    pendingMessage=false;
    AdsNotify adsnotify = new AdsNotify();
    try
    {
      String localPrice = RarPurchase.getInstance().getLocalPrice();
      if (localPrice!=null && !localPrice.isEmpty())
      {
        Bundle args = new Bundle();
        args.putString( "localPrice", localPrice );
        adsnotify.setArguments( args );
        adsnotify.show( activity.getSupportFragmentManager(), "adsNotifyTag" );
      }
    } catch (IllegalStateException ignored) { }
    
  }

  @Override public void onCancel( DialogInterface dialog )
  {
    result( false );
  }

  @Override public Dialog onCreateDialog( Bundle savedInstanceState )
  {
    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
    builder.setTitle( R.string.support_rar_dev );
    String localPrice=getArguments().getString( "localPrice" );

    String msg=String.format( StrF.st( R.string.subs_info1 ), localPrice )+" ";
    msg+=StrF.st( R.string.subs_info2 )+" ";
    msg+=StrF.st( R.string.subs_info3 )+" ";
    msg+=StrF.st( R.string.subs_info4 )+" ";
    msg+=StrF.st( R.string.subs_info5 );
    builder.setMessage( msg );
    builder.setPositiveButton( R.string.btn_dismiss, new DialogInterface.OnClickListener()
    {
      public void onClick( DialogInterface dialog, int id )
      {
        dialog.dismiss();
        result( false );
      }
    } );
    // The subscribe choice sits on the negative button and dismiss on the positive one. Both
    // buttons dismiss the dialog before reporting.
    builder.setNegativeButton( R.string.btn_subscribe, new DialogInterface.OnClickListener()
    {
      public void onClick( DialogInterface dialog, int id )
      {
        dialog.dismiss();
        result( true );
      }
    } );
    return builder.create();
  }
}
