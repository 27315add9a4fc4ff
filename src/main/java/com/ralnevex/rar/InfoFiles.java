/*
 * Shows a summary of the selected files and folders (file count, folder count and total byte size)
 * and computes MD5, SHA-1, SHA-256 or CRC32 checksums for every file found, which can be copied or
 * saved as a text list. The activity hosts a retained TaskFragment that owns the state and the two
 * worker runnables, so a rotation rebuilds the activity while counts, hash items and running
 * threads carry on; onAttach and onCreateView rebind the fragment to the new activity's views.
 * InfoThread walks the selection first and fills hashItems, and only then are the hash buttons
 * enabled; each hash click starts a HashThread over that list. Workers post UI changes with
 * runOnUiThread and recheck hostActivity there, since it is nulled on detach.
 */
package com.ralnevex.rar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class InfoFiles extends AppCompatActivity {
  /**
   * Path of the last saved checksum list; kept across recreation through the instance state and
   * handed back to the caller by doClose.
   */
  private String savedName;
  TaskFragment retainedFragment;
  /**
   * Counts close and back presses: the first goes through the fragment's cancel, and any later one
   * finishes the activity outright.
   */
  int cancelCount;

  /**
   * Opens this screen for the given paths with request code 25, or only shows a toast when nothing
   * is selected; the caller gets the saved list's path back under 'fname'.
   */
  public static void showInfo( AppCompatActivity activity, String selNames[] ) {
    if( selNames.length==0 ) {
      Toast.makeText( activity, R.string.no_files_selected, Toast.LENGTH_SHORT ).show();
      return;
    }
    Intent intent=new Intent( activity, InfoFiles.class );
    intent.putExtra( "selnames", selNames );
    activity.startActivityForResult( intent, 25 );
  }


  /**
   * Headless retained fragment: it survives configuration changes, so threads it started keep
   * writing into the same counters and hashItems after the activity is recreated.
   */
  public static class TaskFragment extends Fragment implements View.OnClickListener {
    private String selNames[];
    InfoFiles hostActivity;
    private InfoThread infoThread;
    private HashThread hashThread;
    /**
     * Written by InfoThread during its walk; read by the UI once it ends and by HashThread as the
     * base for progress.
     */
    long fileCount;
    long folderCount;
    long totalSize;
    /**
     * One entry per non-folder item found by InfoThread, in walk order; hash stays null until
     * HashThread computes it, and it stays null if the file could not be read.
     */
    ArrayList<HashItem> hashItems;
    HashListAdapter listAdapter;

    @Override
    public void onDetach() {
      super.onDetach();
      // Nulled so that worker callbacks posted later can tell that no activity is there to update.
      hostActivity=null;
    }

    @Override
    public void onAttach( Context context ) {
      super.onAttach(context);
      if( context instanceof Activity )
        hostActivity=(InfoFiles)context;
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
      super.onCreate( savedInstanceState );
      // Because the instance is retained, onCreate runs once per screen, so InfoThread is started
      // once and not again after a rotation.
      setRetainInstance( true );

      selNames=getArguments().getStringArray( "selnames" );
      int buttons[]={ R.id.info_md5, R.id.info_sha1, R.id.info_sha256, R.id.info_crc32,
                      R.id.info_save, R.id.info_copy };
      // Hash, save and copy start disabled: hash buttons wait for InfoThread's counts, save and
      // copy for a finished hash run.
      for( int button : buttons )
        ((Button)hostActivity.findViewById( button )).setEnabled( false );

      hashItems=new ArrayList<>();
      infoThread=new InfoThread();
      new Thread( infoThread ).start();
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
      // Runs again for each new activity after a rotation, reattaching click listeners and the
      // existing adapter to the fresh views; returning null keeps the fragment without a view.
      int buttons[]={ R.id.info_md5, R.id.info_sha1, R.id.info_sha256, R.id.info_crc32,
                      R.id.info_save, R.id.info_copy };
      for( int button : buttons )
        ((Button)hostActivity.findViewById( button )).setOnClickListener( this );
      if( listAdapter!=null )
        ((ListView)hostActivity.findViewById( R.id.info_checksum_list )).setAdapter( listAdapter );
      return null;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
      super.onActivityResult(requestCode, resultCode, data);
      switch( requestCode ) {
        case 3:
          // Request code 3 is the save-file browser opened by saveChecksumListStart; the chosen
          // path arrives under 'browseres'.
          if( resultCode==Activity.RESULT_OK )
            saveChecksumListComplete( data.getStringExtra( "browseres" ) );
      }
    }

    /**
     * While either worker runs, only asks it to stop, and the worker's final UI callback then
     * calls doClose (InfoThread whenever cancelled, HashThread because true is passed here). With
     * nothing running, closes at once.
     */
    void cancel() {
      if( (infoThread!=null && infoThread.isRunning()) ||
          (hashThread!=null && hashThread.isRunning()) ) {
        if( infoThread!=null )
          infoThread.cancel();
        if( hashThread!=null )
          hashThread.cancel( true );
      } else
        hostActivity.doClose();
    }

    /**
     * Id of the last pressed hash button; HashThread reads it to pick the algorithm and
     * saveChecksumListStart to name the file.
     */
    private int hashButton;

    @Override
    public void onClick( View v ) {
      switch( v.getId() ) {
        case R.id.info_md5:
        case R.id.info_sha1:
        case R.id.info_sha256:
        case R.id.info_crc32:
          hashButton=v.getId();
          // The old run is cancelled with false so its ending leaves the activity open while the
          // new run takes over.
          if( hashThread!=null )
            hashThread.cancel( false );
          hashThread=new HashThread();
          new Thread( hashThread ).start();
          break;
        case R.id.info_save:
          saveChecksumListStart();
          break;
        case R.id.info_copy:
          Toast.makeText( hostActivity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT ).show();
          SystemF.copyToClipboard( getChecksumList() );
          break;
      }
    }

    class HashItem {
      String name;
      String hash;
    }

    class InfoThread implements Runnable {
      private volatile boolean cancelled=false;
      // True from construction, as the thread is started at once, so a cancel made before it runs
      // still reaches it.
      private volatile boolean running=true;

      public boolean isRunning() {
        return running;
      }

      void cancel() {
        cancelled=true;
      }

      /**
       * Recursive walk: each real folder adds one to folderCount and is descended into; anything
       * else, including a symlink to a folder, counts as one file, adds its length and gets a
       * HashItem with its absolute path.
       */
      private void calcItemSize( ExFile d ) {
        if( cancelled || !d.exists() )
          return;
        if( d.isDirectory() && SystemF.isSymlink(d)==false ) {
          folderCount++;
          ExFile files[]=d.listFiles();
          if( files!=null )
            for( ExFile f : files )
              calcItemSize( f );
        } else {
          fileCount++;
          totalSize+=d.length();
          HashItem item=new HashItem();
          item.name=d.getAbsolutePath();
          hashItems.add( item );
        }
      }

      /**
       * Same walk for scoped storage through DocumentFile; each child's path is built from the
       * parent's path, a slash and its name, e.g. '/x/docs' and 'a.txt' give '/x/docs/a.txt'.
       */
      private void calcScopedItemSize( String path, DocumentFile doc ) {
        if( cancelled || !doc.exists() )
          return;
        if( doc.isDirectory() ) { // Resolved document is a folder.
          folderCount++;
          DocumentFile[] files=doc.listFiles();
          if( files!=null )
            for( DocumentFile file : files )
              calcScopedItemSize( PathF.addEndSlash( path )+file.getName(), file );
        } else {
          fileCount++;
          totalSize+=doc.length();
          HashItem item=new HashItem();
          item.name=path;
          hashItems.add( item );
        }
      }

      @Override
      public void run() {
        running=true;

        for( String selName : selNames ) {
          if( cancelled )
            break;
          // Under scoped storage a selected path that maps to no Uri is skipped and adds nothing
          // to the counts.
          if( ExFile.isScoped() ) {
            Uri uri=ExFile.pathToUri( selName );
            if( uri!=null )
              calcScopedItemSize( selName, DocumentFile.fromTreeUri( App.ctx(), uri ) );
          } else
            calcItemSize( new ExFile( selName ) );
        }

        // UI work runs only if an activity is attached now and when it runs; during a rotation the
        // result is dropped and the counts are not shown.
        if( hostActivity!=null )
          hostActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
              if( hostActivity==null )
                return;
              if( cancelled )
                hostActivity.doClose();
              else {
                NumberFormat nf=NumberFormat.getIntegerInstance();
                ((TextView)hostActivity.findViewById( R.id.info_file_count )).setText( nf.format( fileCount ) );
                ((TextView)hostActivity.findViewById( R.id.info_folder_count )).setText( nf.format( folderCount ) );
                ((TextView)hostActivity.findViewById( R.id.info_total_size )).setText( nf.format( totalSize ) );
                if( fileCount>0 ) {
                  int buttons[]={ R.id.info_md5, R.id.info_sha1, R.id.info_sha256, R.id.info_crc32 };
                  for( int button : buttons )
                    ((Button)hostActivity.findViewById( button )).setEnabled( true );
                }
              }
            }
          } );
        // Cleared after the result is posted, so cancel() then treats the thread as finished.
        running=false;
      }
    }

    class HashThread implements Runnable {
      private volatile boolean cancelled=false;
      // True from construction, as the thread is started at once, so a cancel made before it runs
      // still reaches it.
      private volatile boolean running=true;
      /**
       * Set only by cancel(true); decides whether the cancelled run closes the activity.
       */
      private boolean closeHostActivity=false;

      public boolean isRunning() {
        return running;
      }

      void cancel( boolean exitingActivity ) {
        cancelled=true;
        closeHostActivity=exitingActivity;
      }

      /**
       * Runs on the UI thread from onClick, so it may touch views: clears hashes from a previous
       * algorithm, disables save and copy, and installs a fresh adapter over the shared list,
       * rooted at the first selection's folder.
       */
      HashThread() {
        for( int i=0 ; i < hashItems.size() ; i++ ) {
          HashItem item=hashItems.get( i );
          item.hash=null;
          hashItems.set( i, item );
        }
        ((Button)hostActivity.findViewById( R.id.info_save )).setEnabled( false );
        ((Button)hostActivity.findViewById( R.id.info_copy )).setEnabled( false );

        final ListView list=(ListView)hostActivity.findViewById( R.id.info_checksum_list );
        String curDir=PathF.removeNameFromPath( selNames[0] );
        listAdapter=new HashListAdapter( hostActivity, hashItems, curDir );
        list.setAdapter( listAdapter );
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
            // Tapping a row copies its hash, but only once that hash is computed.
            HashItem item=(HashItem)list.getItemAtPosition( position );
            if( item.hash!=null ) {
              Toast.makeText( hostActivity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT ).show();
              SystemF.copyToClipboard( item.hash );
            }
          }
        });

        ((ProgressBar)hostActivity.findViewById( R.id.info_progress )).setProgress( 0 );
      }

      private void onProgressUpdate( final int percent ) {
        if( hostActivity!=null )
          hostActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
              if( hostActivity==null )
                return;
              ProgressBar progressBar=(ProgressBar)hostActivity.findViewById( R.id.info_progress );
              int range=progressBar.getMax();
              // Scales percent to the bar's maximum, e.g. 40 with a max of 1000 gives 400; also
              // refreshes the list so finished hashes appear.
              progressBar.setProgress( percent*range/100 );
              listAdapter.notifyDataSetChanged();
            }
          } );
      }

      public void run() {
        running=true;
        // Reads in 32 KB blocks; SyncStep is 16, so progress is posted every 16 blocks (512 KB)
        // and after each file rather than on every read.
        byte data[]=new byte[32*1024];
        int SyncStep=data.length/2048;
        // Accumulates over all files, so the percentage is measured against InfoThread's
        // totalSize, e.g. 3 MB read of 12 MB gives 25.
        long totalRead=0;
        for( int i=0 ; i < hashItems.size() && !cancelled ; i++ ) {
          int numRead=0;
          HashItem item=hashItems.get( i );
          InputStream inputStream=null;
          try {
            inputStream=ExFile.getInputStream( new File( item.name ) );
            java.security.MessageDigest md=null;
            Checksum ck=null;
            try {
              switch( hashButton ) {
                case R.id.info_crc32:
                  ck=new CRC32();
                  break;
                case R.id.info_md5:
                  md=java.security.MessageDigest.getInstance( "MD5" );
                  break;
                case R.id.info_sha1:
                  md=java.security.MessageDigest.getInstance( "SHA-1" );
                  break;
                case R.id.info_sha256:
                  md=java.security.MessageDigest.getInstance( "SHA-256" );
                  break;
              }
            } catch( java.security.NoSuchAlgorithmException e ) {
            }
            // When no algorithm was chosen or found, the file is left unhashed.
            if( md!=null || ck!=null ) {
              int nread;
              while( (nread=inputStream.read( data ))>0 ) {
                if( ck!=null )
                  ck.update( data, 0, nread );
                else
                  md.update( data, 0, nread );
                totalRead+=nread;
                if( cancelled )
                  break;
                numRead++;
                // The mask test works because SyncStep is a power of two: numRead & 15 is zero at
                // 16, 32 and so on.
                if( (numRead & SyncStep-1)==0 )
                  onProgressUpdate( (int)((float)totalRead/(float)totalSize*100f) );
              }
              // A file interrupted by cancel keeps a null hash, so a partial digest never shows.
              if( !cancelled ) {
                // CRC32 is printed as eight lowercase hex digits, zero-padded, e.g. 0x1a2b gives
                // '00001a2b'; digests go through StrF.bytesToHex.
                if( ck!=null )
                  item.hash=String.format( "%08x", ck.getValue() );
                else {
                  byte[] mdbytes=md.digest();
                  item.hash=StrF.bytesToHex( mdbytes );
                }
                hashItems.set( i, item );
                onProgressUpdate( (int)((float)totalRead/(float)totalSize*100f) );
              }
            }
          } catch( Exception e ) {
          }
          // Reached after success or any exception; a failed file keeps a null hash, is left out
          // of the list text, and the loop goes on to the next item.
          if( inputStream!=null )
            try {
              inputStream.close();
            } catch( Exception e ) {
            }
        }
        if( hostActivity!=null )
          hostActivity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
              if( hostActivity==null )
                return;
              if( cancelled ) {
                // A cancelled run enables nothing and closes the activity only when the cancel
                // came through cancel(), i.e. the close or back button.
                if( closeHostActivity )
                  hostActivity.doClose();
              } else {
                ((Button)hostActivity.findViewById( R.id.info_save )).setEnabled( true );
                ((Button)hostActivity.findViewById( R.id.info_copy )).setEnabled( true );
              }
            }
          } );
        running=false;
      }
    } // InfoFiles HashThread class

    /**
     * Builds lines of hash, two spaces and the path relative to the first selection's folder,
     * skipping unhashed items. With curDir '/sdcard/docs' (12 chars) the cut is 13, so
     * '/sdcard/docs/a/b.txt' becomes 'a/b.txt'; Math.min keeps substring in range for shorter
     * names.
     */
    private String getChecksumList() {
      String curDir=PathF.removeNameFromPath( selNames[0] );
      int curDirLength=curDir.length()+1;
      String wkBuf="";
      for( HashItem item : hashItems ) {
        if( item.hash!=null ) {
          int itemLength=item.name.length();
          String relName=item.name.substring( Math.min( itemLength, curDirLength ) );
          wkBuf+=item.hash+"  "+relName+"\n";
        }
      }
      return wkBuf;
    }

    /**
     * Writes the list as UTF-8 to the path picked in the browser; savedName is set only after the
     * write succeeds, so doClose reports only a written file. On failure an error box names the
     * path.
     */
    private void saveChecksumListComplete( String filepath ) {
      ExFile file=new ExFile( filepath );
      OutputStream outfs=null;
      try {
        outfs=ExFile.getOutputStream( file );
        outfs.write( getChecksumList().getBytes( Charset.forName( "UTF-8" ) ) );
        if( hostActivity!=null )
          hostActivity.savedName=filepath;
      } catch( java.io.IOException e ) {
        String message=String.format( StrF.st( R.string.error_file_create ), filepath );
        MessageBox.show( hostActivity, 0, StrF.st( R.string.error_title ), message, 46 );
      } finally {
        if( outfs!=null )
          try {
            outfs.close();
          } catch( IOException e ) {
          }
      }
    }

    /**
     * Opens the save browser in the first selection's folder with a suggested name: a base from
     * the single item's name, or 'checksum_' for several, then the algorithm and '.txt', e.g.
     * 'checksum_sha256.txt'.
     */
    private void saveChecksumListStart() {
      Intent intent=new Intent( hostActivity, Browse.class );
      intent.putExtra( "browsesavefile", true );
      intent.putExtra( "browsetitle", R.string.save_file );
      intent.putExtra( "browsesrc", PathF.removeNameFromPath( selNames[0] ) );
      String saveName;
      if( selNames.length==1 )
        saveName=PathF.setExt( PathF.pointToName( selNames[0] ), null )+"_";
      else
        saveName="checksum_";
      switch( hashButton ) {
        case R.id.info_md5: saveName+="md5"; break;
        case R.id.info_sha1: saveName+="sha1"; break;
        case R.id.info_sha256: saveName+="sha256"; break;
        case R.id.info_crc32: saveName+="crc32"; break;
      }
      intent.putExtra( "fname", saveName+".txt" );
      startActivityForResult( intent, 3 );
    }

    /**
     * Adapter over the shared hashItems list; getView inflates a new row on each call and cuts the
     * name relative to curDir the same way getChecksumList does, with an empty value until hashed.
     */
    class HashListAdapter extends ArrayAdapter<HashItem> {
      private List<HashItem> objects;
      private int curDirLength;
      private Context context;

      public HashListAdapter( Context context, List<HashItem> objects, String curDir ) {
        super( context, R.layout.listview_checksums, objects );
        this.context=context;
        this.objects=objects;
        curDirLength=curDir.length()+1;
      }

      @Override
      public View getView( int position, View convertView, ViewGroup parent ) {
        HashItem item=objects.get( position );
        LayoutInflater inflater=(LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        View rowView=inflater.inflate( R.layout.listview_checksums, parent, false );

        TextView view=(TextView)rowView.findViewById( R.id.checksums_name );
        int itemLength=item.name.length();
        String relName=item.name.substring( Math.min( itemLength, curDirLength ) );
        view.setText( relName );

        view=(TextView)rowView.findViewById( R.id.checksums_value );
        view.setText( (item.hash!=null) ? item.hash : "" );

        return rowView;
      }
    }
  } // InfoFiles TaskFragment class


  /**
   * Joins the original selection with newlines and none after the last, e.g. 'a' and 'b' give 'a',
   * a newline, then 'b'.
   */
  public void btn_copy_names_clicked( View view ) {
    String names[]=getIntent().getStringArrayExtra( "selnames" );
    String out="";
    for( String item : names ) {
      if( !out.isEmpty() )
        out+="\n";
      out+=item;
    }
    SystemF.copyToClipboard( out );
    Toast.makeText( this, R.string.selected_names_copied, Toast.LENGTH_SHORT ).show();
  }


  /**
   * The first press stops running workers or closes; a second press finishes even if workers are
   * still stopping.
   */
  public void btnclose_clicked( View view ) {
    retainedFragment.cancel();
    cancelCount++;
    if( cancelCount>1 )
      finish();
  }


  public void btnhelp_clicked( View view ) {
    Intent intent=new Intent( this, Help.class );
    intent.putExtra( "helptopic", "info_files.html" );
    startActivity( intent );
  }


  /**
   * Always returns RESULT_OK; the saved list path is added as 'fname' only when one was written.
   */
  void doClose() {
    Intent result=new Intent();
    if( savedName!=null )
      result.putExtra( "fname", savedName );
    setResult( Activity.RESULT_OK, result );
    finish();
  }

  @Override
  public void onBackPressed() {
    // Same two-step rule as the close button: first press cancels, the next one goes back.
    retainedFragment.cancel();
    cancelCount++;
    if( cancelCount>1 )
      super.onBackPressed();
  }

  @Override
  protected void onCreate( Bundle savedInstanceState ) {
    SystemF.setTheme( this, 0 );
    super.onCreate( savedInstanceState );

    setContentView( R.layout.activity_info_files );
    setFinishOnTouchOutside( false );
    getSupportActionBar().setDisplayShowHomeEnabled( false );
    // Restores the saved list path so a result after rotation still carries it.
    if( savedInstanceState!=null )
      savedName=savedInstanceState.getString( "savedName" );

    String selNames[]=getIntent().getStringArrayExtra( "selnames" );

    EditText editText=(EditText)findViewById( R.id.info_file_pathname );
    // A single selection shows its full path and puts its name in the title; several hide the path
    // field.
    if( selNames.length==1 ) {
      setTitle( PathF.pointToName( selNames[0] ) );
      editText.setText( selNames[0] );
    } else
      editText.setVisibility( View.GONE );

    FragmentManager fm=getSupportFragmentManager();
    // After a rotation the retained fragment is found by tag and reused with its threads; only on
    // first creation is one added with the selection as arguments.
    retainedFragment=(TaskFragment)fm.findFragmentByTag( "InfoFragment" );
    if( retainedFragment==null ) {
      retainedFragment=new TaskFragment();
      Bundle args=new Bundle();
      args.putStringArray( "selnames", selNames );
      retainedFragment.setArguments( args );
      FragmentTransaction ft=fm.beginTransaction();
      ft.add(retainedFragment, "InfoFragment");
      ft.commit();
    }
  }

  @Override
  protected void onSaveInstanceState( Bundle outState ) {
    super.onSaveInstanceState( outState );
    outState.putString( "savedName", savedName );
  }

}
