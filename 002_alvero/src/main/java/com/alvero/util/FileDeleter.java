/*
 * Asks the user to confirm deleting one or more files, then either removes them from the
 * recent-files list or deletes them from disk. confirmAndDeleteFiles builds the question and the
 * option set, shows the dialog, and for a disk delete requests garbage collection before handing
 * each file to deleteFile. deleteFile also removes the files that FileKeys and FileIdentity
 * associate with the deleted file.
 */
package com.alvero.util;

import com.alvero.PlatformInfo;
import com.alvero.core.FileKeys;
import com.alvero.core.RecentFiles;
import com.alvero.core.files.FileIdentity;
import com.alvero.runtime.PresentableException;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JLabel;

public final class FileDeleter
{
  private static void deleteFile(File f) throws PresentableException
  {
    if (f == null)
      throw new IllegalArgumentException("Parameter 1 must not be null");

    // The checks run in order: already gone, not a file, then not writable.
    if (!f.exists())
      return;

    if (!f.isFile())
      throw new PresentableException("\"" + f.getName() + "\" is not a file");

    if (!f.canWrite())
      throw new PresentableException("You do not have permissions to delete file \"" + f.getName() + "\"");

    // The associated files are removed only after the main file is gone; a failed delete throws
    // before they are touched.
    if (!f.delete())
      throw new PresentableException("Cannot delete file \"" + f.getName() + "\"");

    FileUtils.deleteFile(FileKeys.getAssociatedFile(f));

    FileUtils.deleteFile(FileIdentity.getAssociatedFile(f));
  }


  public static void confirmAndDeleteFiles(boolean allowDeleteFromRecents, File[] files)
  {
    if (files == null)
      throw new IllegalArgumentException("Parameter 2 must not be null");

    Asserts.arrayFilled(files);
    if (files.length <= 0)
      Asserts.fail();

    JComponent component;

    // A single file is named in the question; for several files only the count is shown, e.g.
    // "delete 3 files?".
    if (files.length > 1) {
      component = new JLabel("Do you really want to delete " + files.length + " files?");
    }
    else {
      component = new JLabel("Do you really want to delete \"" + files[0].getName() + "\"?");
    }

    String[] options;

    if (allowDeleteFromRecents) {
      options = new String[]{"Delete from Disk", "Delete from Recents (Keep File on Disk)", "Cancel"};
    }
    else {
      options = new String[]{"Delete from Disk", "Cancel"};
    }

    final int confirmation = Dialogs.showDialog(component, PlatformInfo.messageTitle, options, 0, Dialogs.largeIcon(), null, true);

    // The result is treated as the index of the chosen option: with recents allowed, 1 is the
    // second option and keeps the files on disk. Any result other than 0, Cancel included, returns
    // without deleting.
    if (allowDeleteFromRecents && confirmation == 1) {
      RecentFiles.getInstance().removeFiles(files);
      return;
    }

    //noinspection SimplifiableIfStatement
    if (confirmation != 0) {
      return;
    }

    Util.gc();

    // An exception from one file ends the loop, so files later in the array are left untouched.
    for (File file : files) {
      deleteFile(file);
    }
  }

}
