package it.valrevan.common.saveto;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import it.valrevan.common.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies every shared stream into the current directory, then stores that directory and closes the
 * activity. If a copy fails, it says so and stays open.
 */
class SaveClickListener implements View.OnClickListener {

   final SendToSdCardActivity activity;
   
   SaveClickListener(SendToSdCardActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public void onClick(View view) {
      boolean saved = true;
      if (activity.sharedUris != null) {
         byte[] buf = new byte[1024];
         InputStream in = null;
         FileOutputStream out = null;
         File file;
         Uri uri;
         String fileName;
         for (int i = 0; i < activity.sharedUris.size(); i++) {
            uri = (Uri) activity.sharedUris.get(i);
            try {
               // A single item uses the typed name, and several items use each Uri's last path
               // segment. A null segment makes the File constructor throw, and the catch skips
               // that item and reports the failure.
               if (activity.sharedUris.size() == 1) {
                  fileName = activity.saveAsText.getText().toString();
                  if (fileName.isEmpty()) {
                     activity.saveAsText.setError(
                           activity.getString(Strings.error_mandatory_field));
                     // keep the activity open so the user can enter a name
                     return;
                  }
               }
               else {
                  fileName = uri.getLastPathSegment();
               }
               file = new File(activity.currentDir, fileName);
               // Names that resolve outside the current directory, such as "../x", are skipped.
               if (!isInsideDirectory(activity.currentDir, file)) {
                  continue;
               }
               in = activity.getContentResolver().openInputStream(uri);
               out = new FileOutputStream(file);
               
               int bytesRead;
               while ((bytesRead = in.read(buf)) != -1) {
                  out.write(buf, 0, bytesRead);
               }
               in.close();
               out.close();
            }
            catch (Exception e) {
               // skip the item, close what it opened and report the failure after the loop
               saved = false;
               try {
                  if (in != null) in.close();
                  if (out != null) out.close();
               }
               catch (IOException ignored) {
               }
            }
         }
      }
      if (!saved) {
         Toast.makeText(activity, Strings.error_access_denied, Toast.LENGTH_SHORT).show();
         // keep the activity open so the user can choose another folder or name
         return;
      }
      // Runs even when nothing was shared, so the next start reopens this directory.
      activity.getPreferences(Context.MODE_PRIVATE).edit().putString("last_path",
            activity.currentDir.getAbsolutePath()).commit(); 
      activity.finish();
   }

   /**
    * The trailing separator stops a sibling like "/sdcard/dl2" from matching base "/sdcard/dl".
    * The directory itself is rejected too, since its path lacks the separator.
    */
   private static boolean isInsideDirectory(File dir, File file) throws IOException {
      String base = dir.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
         base = base + File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
   }
}
