/*
 * Builds its own layout in onCreate, a path label above a list, and shows one directory at a time
 * through showDirectory. The entries list and the adapter's labels are filled in step, so a
 * clicked position maps straight to a File. Clicking a directory descends into it; clicking a file
 * returns its path and finishes. The current directory is saved on restart and takes priority over
 * the intent's path.
 */
package it.valrevan.common.filepicker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick one file. Extras in: "title", "path" (start file or directory), "extensions"
 * (ArrayList of suffixes such as ".p12"; none means every file), "theme" (style id, 0 for the
 * default) and "user_def", which is echoed back. Result: RESULT_OK with "file", the absolute
 * path, and "user_def".
 */
public class FilePickerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

   private File currentDir;
   /**
    * Parallel to the adapter: index i is the File behind label i, with the ".." parent row at
    * index 0 when there is one.
    */
   private final List<File> entries = new ArrayList<File>();
   private List<String> extensions;
   private ArrayAdapter<String> adapter;
   private TextView pathView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Intent intent = getIntent();
      // setTheme runs before super.onCreate so the style is in place when the activity is set up.
      int theme = intent.getIntExtra("theme", 0);
      if (theme != 0) {
         setTheme(theme);
      }
      super.onCreate(savedInstanceState);
      String title = intent.getStringExtra("title");
      if (title != null) {
         setTitle(title);
      }
      // Null when the extra is absent; accepts then lets every visible file through.
      extensions = intent.getStringArrayListExtra("extensions");

      LinearLayout layout = new LinearLayout(this);
      layout.setOrientation(LinearLayout.VERTICAL);
      int pad = (int) (8 * getResources().getDisplayMetrics().density);
      pathView = new TextView(this);
      pathView.setPadding(pad, pad, pad, pad);
      ListView list = new ListView(this);
      adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
      list.setAdapter(adapter);
      list.setOnItemClickListener(this);
      layout.addView(pathView);
      // Height 0 with weight 1 makes the list fill all the space left under the path label.
      layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            0, 1));
      setContentView(layout);

      // A saved directory wins over the intent's path, so a restart keeps the user where they
      // were.
      String path = (savedInstanceState != null) ? savedInstanceState.getString("dir")
            : intent.getStringExtra("path");
      File start = (path == null || path.isEmpty()) ? null : new File(path);
      // A file path starts in its parent: "/sdcard/a.p12" opens "/sdcard".
      if (start != null && !start.isDirectory()) {
         start = start.getParentFile();
      }
      // A missing path, a path with no parent, or a parent that is not a directory falls back to
      // external storage.
      if (start == null || !start.isDirectory()) {
         start = Environment.getExternalStorageDirectory();
      }
      showDirectory(start);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // currentDir is set by then, because onCreate always ends with showDirectory.
      outState.putString("dir", currentDir.getAbsolutePath());
   }

   private boolean accepts(File file) {
      // Hidden entries are dropped even when their suffix matches.
      if (file.isHidden()) {
         return false;
      }
      if (file.isDirectory() || extensions == null || extensions.isEmpty()) {
         return true;
      }
      String name = file.getName().toLowerCase(Locale.US);
      for (String ext : extensions) {
         // Both sides are lowered in Locale.US, so ".P12" matches "x.p12" and the device locale
         // cannot change how letters compare.
         if (name.endsWith(ext.toLowerCase(Locale.US))) {
            return true;
         }
      }
      return false;
   }

   private void showDirectory(File dir) {
      currentDir = dir;
      pathView.setText(dir.getAbsolutePath());
      entries.clear();
      adapter.clear();
      // listFiles is null when the directory cannot be listed; the view then shows only the parent
      // row.
      File[] files = dir.listFiles();
      if (files != null) {
         Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
               if (a.isDirectory() != b.isDirectory()) {
                  return a.isDirectory() ? -1 : 1;
               }
               return a.getName().compareToIgnoreCase(b.getName());
            }
         });
      }
      File parent = dir.getParentFile();
      if (parent != null) {
         entries.add(parent);
         // The parent row is left out at the file-system root, where getParentFile is null.
         adapter.add("..");
      }
      if (files != null) {
         for (File file : files) {
            if (accepts(file)) {
               entries.add(file);
               // Directories get a trailing slash in the label only; entries keeps the plain File.
               adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
         }
      }
      adapter.notifyDataSetChanged();
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
      File file = entries.get(pos);
      if (file.isDirectory()) {
         // A directory that cannot be read stays unopened, and the click does nothing.
         if (file.canRead()) {
            showDirectory(file);
         }
         return;
      }
      Intent result = new Intent();
      result.putExtra("file", file.getAbsolutePath());
      // user_def is echoed unchanged, and is null when the caller sent none.
      result.putExtra("user_def", getIntent().getStringExtra("user_def"));
      setResult(RESULT_OK, result);
      finish();
   }
}
