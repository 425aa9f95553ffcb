/*
 * Handles taps on rows of the activity's file list. A folder that can be read and searched becomes
 * the new current directory, and the adapter, path label and selection are refreshed together. A
 * folder that cannot be entered shows an access-denied toast, and a plain file copies its name
 * into the save-as field.
 */
package it.valrevan.common.saveto;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import it.valrevan.common.Strings;

import java.io.File;

class FileItemClickListener implements AdapterView.OnItemClickListener {
   
   final SendToSdCardActivity activity;
   
   FileItemClickListener(SendToSdCardActivity activity) {
      this.activity = activity;
   }
   
   @Override
   public void onItemClick(AdapterView parent, View view, int pos, long id) {
      File file = activity.adapter.getFile(pos);
      if (file.isDirectory()) {
         if (file.canExecute() && file.canRead()) {
            if ("..".equals(file.getName())) {
               // The adapter lists the '..' row only when the directory is not '/', so getParent()
               // has a parent to return here.
               activity.currentDir = new File(activity.currentDir.getParent());
            }
            else {
               activity.currentDir = file;
            }
            activity.adapter.setDirectory(activity.currentDir);
            activity.currentPathView.setText(activity.currentDir.getPath());
            // Moves the list back to its first row so the new folder's listing starts from the
            // top.
            activity.fileList.setSelectionAfterHeaderView();
         }
         else {
            Toast.makeText(activity, Strings.error_access_denied, Toast.LENGTH_SHORT)
               .show();
         }  
      }
      else {
         activity.saveAsText.setText(file.getName());
      }
   }
}
