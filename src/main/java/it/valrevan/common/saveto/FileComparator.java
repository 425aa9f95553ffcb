/*
 * Orders Files for sorting: a directory always comes before a file, and two entries of the same
 * kind compare by name with compareToIgnoreCase, so "b" sorts after "A".
 */
package it.valrevan.common.saveto;

import java.io.File;
import java.util.Comparator;

/**
 * Directories first, then by name ignoring case.
 */
class FileComparator implements Comparator<File> {

   final FileListAdapter adapter;

   FileComparator(FileListAdapter adapter) {
      this.adapter = adapter;
   }

   @Override
   public int compare(File a, File b) {
      if (a.isDirectory() != b.isDirectory()) {
         return a.isDirectory() ? -1 : 1;
      }
      return a.getName().compareToIgnoreCase(b.getName());
   }
}
