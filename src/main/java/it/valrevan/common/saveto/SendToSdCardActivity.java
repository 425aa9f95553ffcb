/*
 * Lets the user choose a folder for streams shared into the app. It browses directories through
 * FileListAdapter, creates folders and, for a single item, edits the target name.
 * FileItemClickListener, SaveClickListener and CancelClickListener act directly on its
 * package-private fields. The starting folder comes from the saved instance state, else the last
 * path stored in preferences, else external storage, with '/' as the last fallback. Whenever
 * currentDir changes, the adapter and the path label must be updated with it.
 */
package it.valrevan.common.saveto;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.Ids;
import it.valrevan.common.Layouts;
import it.valrevan.common.Menus;
import it.valrevan.common.Strings;
import it.valrevan.common.dialog.InputDialogFragment;
import it.valrevan.common.dialog.InputDialogListener;

import java.io.File;
import java.util.ArrayList;

public class SendToSdCardActivity extends AppCompatActivity implements InputDialogListener {

   TextView currentPathView;
   private View saveAsGroup;
   /**
    * Name field used only when exactly one Uri is shared, since its group is hidden otherwise.
    */
   TextView saveAsText;
   ListView fileList;
   private Button saveButton;
   private Button cancelButton;
   
   /**
    * Directory shown in the list and the save target. The listeners read and reassign it.
    */
   File currentDir;
   /**
    * Uris taken from EXTRA_STREAM. It stays null when the intent carried none.
    */
   ArrayList sharedUris;
   FileListAdapter adapter;
   
   private AdapterView.OnItemClickListener itemClickListener = new FileItemClickListener(this);

   /**
    * Receives the folder name typed in the new-folder dialog. An empty name is ignored, and the
    * folder is entered only when mkdir creates it, so an existing name or a failed create leaves
    * the view unchanged.
    */
   @Override
   public void onInputResult(int fragmentId, int requestId, String text,
         Object tag) {
      if (!text.isEmpty()) {
         File dir = new File(currentDir, text);
         if (dir.mkdir()) {
            currentDir = dir;
            currentPathView.setText(currentDir.getPath());
            adapter.setDirectory(currentDir);
         }
      }
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // Check for theme
      try {
         // A non-zero 'theme' extra is applied before setContentView, because views already
         // inflated would not pick up a later theme.
         int res = this.getIntent().getIntExtra("theme", 0);
         if (res != 0) {
            setTheme(res);
         }
      }
      catch (Exception e) {
         // just ignore
      }
      
      setContentView(Layouts.send_to_sdcard);
      
      currentPathView = (TextView) findViewById(Ids.current_path);
      saveAsGroup = findViewById(Ids.save_as_grp);
      saveAsText = (TextView) findViewById(Ids.save_as);
      fileList = (ListView) findViewById(Ids.file_list);
      saveButton = (Button) findViewById(Ids.save);
      cancelButton = (Button) findViewById(Ids.cancel);
      
      saveButton.setOnClickListener( new SaveClickListener(this) );
      cancelButton.setOnClickListener( new CancelClickListener(this) );
      
      setTitle(Strings.save_to_sd_card);
      
      Intent intent = getIntent();
      
      // ACTION_SEND carries a single Uri, which is wrapped in a list. Any other action is read as
      // a Uri list, which may be null.
      if (Intent.ACTION_SEND.equals(intent.getAction())) {
         Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
         if (uri != null) {
            sharedUris = new ArrayList();
            sharedUris.add(uri);
         }
      }
      else {
         sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      }
      
      // The save-as row appears only for exactly one Uri, prefilled with its last path segment.
      // Several items are saved under their own segment names instead.
      if (sharedUris == null || sharedUris.size() != 1) {
         saveAsGroup.setVisibility(View.GONE);
      }
      else {
         saveAsGroup.setVisibility(View.VISIBLE);
         saveAsText.setText( ((Uri) sharedUris.get(0)).getLastPathSegment() );
         
      }
      
      // A fresh start reads 'last_path', which SaveClickListener stores after a successful save. A
      // recreated activity uses 'mPath' from onSaveInstanceState.
      if (savedInstanceState == null) {
         //restore the persisted mPath
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         String defaultPath = prefs.getString("last_path", null);
         if (defaultPath != null) {
            currentDir = new File(defaultPath);
         } else {
            // no persisted data, default to sdcard
            currentDir = Environment.getExternalStorageDirectory();
         }
      } else {
         String path = savedInstanceState.getString("mPath");
         if (path != null) {
            currentDir = new File(path);
         }
      }
      
      //if that didn't work somehow, or the external storage is no longer mounted, fall back to /
      if (currentDir == null || !currentDir.exists()) {
         // Covers a null directory as well as a stored path that no longer exists.
         currentDir = new File("/");
      }
      
      // Built only once currentDir is settled, because the constructor lists that directory at
      // once.
      adapter = new FileListAdapter(this, currentDir);
      currentPathView.setText(currentDir.getPath());
      fileList.setAdapter(adapter);
      fileList.setOnItemClickListener(itemClickListener);
   }
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(Menus.save_to, menu);
      return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret = true;
      // Opens an input dialog for the folder name. The entered text arrives at onInputResult, this
      // activity's InputDialogListener callback.
      if (item.getItemId() == Ids.new_folder) {
         InputDialogFragment.newInstance(-1, -1,
               getString(Strings.new_folder),
               getString(Strings.folder_name),
               true).show(getFragmentManager(), "InputDialogFragment");
      }
      else {
         ret = super.onOptionsItemSelected(item);
      }
      return ret;
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // Saved as an absolute path under 'mPath', which onCreate reads back when the activity is
      // recreated.
      outState.putString("mPath", currentDir.getAbsolutePath());
   }
}
