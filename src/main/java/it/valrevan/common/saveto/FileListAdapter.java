/*
 * Supplies one directory's entries to a ListView, sorted with FileComparator. Whenever the
 * directory is not the filesystem root, a '..' row is added at position 0. setDirectory reloads
 * the array and the root flag and then invalidates the list. getFile, getCount and getView all
 * shift positions by one while that extra row exists. Unreadable directories show as empty.
 */
package it.valrevan.common.saveto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.valrevan.common.Drawables;
import it.valrevan.common.Ids;
import it.valrevan.common.Layouts;

import java.io.File;
import java.util.Arrays;

public class FileListAdapter extends BaseAdapter {

   Context context;
   File currentDir;
   /**
    * Sorted entries of currentDir, never null after setDirectory, which substitutes an empty
    * array.
    */
   File[] files;
   /**
    * True only when currentDir's absolute path is '/', the one case without a '..' row.
    */
   boolean atRoot;
   
   public FileListAdapter(Context context, File currentDir) {
      this.context = context;
      setDirectory(currentDir);
   }
   
   /**
    * Maps a list position to a file. Below the root, position 0 is '..' and position 3 is
    * files[2]. At the root, position 3 is files[3].
    */
   public File getFile(int pos) {
      if (!atRoot) {
         if (pos == 0) {
            return new File("..");
         }
         else {
            return files[pos - 1];
         }
      }
      else {
         return files[pos];
      }
   }
   
   public void setDirectory(File currentDir) {
      this.currentDir = currentDir;
      if (this.currentDir == null) {
         // A null directory falls back to the filesystem root.
         this.currentDir = new File("/");
      }
      // listFiles returns null for a path that is not a readable directory, which the next check
      // turns into an empty listing.
      files = this.currentDir.listFiles();
      if (files == null) {
         files = new File[0];
      }
      // Sorting happens before the invalidate call, so the list redraws in the final order.
      Arrays.sort(files, new FileComparator(this));
      atRoot = "/".equals(this.currentDir.getAbsolutePath());
      // Makes the attached list drop its rows and rebuild them from the new array.
      notifyDataSetInvalidated();
   }

   @Override
   public int getCount() {
      // For 5 entries below the root this gives 6 rows, counting the '..' row.
      return (atRoot) ? files.length : files.length + 1;
   }

   @Override
   public Object getItem(int pos) {
      return getFile(pos);
   }

   @Override
   public long getItemId(int pos) {
      return pos;
   }

   @Override
   public View getView(int pos, View view, ViewGroup parent) {
      ViewHolder holder;
      // A new row is inflated only when no recycled view is passed in. Recycled rows carry their
      // TextView in the ViewHolder tag, so findViewById is skipped.
      if (view == null) {
         LayoutInflater inflater = LayoutInflater.from(context);
         view = inflater.inflate(Layouts.send_to_sdcard_item, null);
         holder = new ViewHolder();
         holder.text = (TextView) view.findViewById(Ids.text);
         view.setTag(holder);
      }
      else {
         holder = (ViewHolder) view.getTag();
      }
      // Repeats getFile's position mapping, so both must change together.
      File file;
      if (!atRoot) {
         if (pos == 0) {
            file = new File("..");
         }
         else {
            file = files[pos - 1];
         }
      }
      else {
         file = files[pos];
      }
      Drawable drawable;
      if (file.isDirectory()) {
         drawable = context.getResources().getDrawable(Drawables.ic_folder);
      }
      else {
         drawable = context.getResources().getDrawable(Drawables.ic_file);
      }
      // setCompoundDrawables draws nothing for a drawable without bounds, so the intrinsic size is
      // set first.
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
            drawable.getIntrinsicHeight());
      holder.text.setCompoundDrawables(drawable, null, null, null);
      holder.text.setCompoundDrawablePadding(4);
      holder.text.setText(file.getName());
      return view;
   }
}
