/*
 * Deletes a file or a whole directory tree depth-first, and reports whether the top-level entry
 * itself was removed.
 */
package jaltetix.phone.utils;

import java.io.File;

public class FileDeleter {
    public static boolean deleteRecursively(File file) {
        if (file.exists()) {
            // listFiles returns null for a plain file, so a file skips the loop and goes straight
            // to delete.
            File[] files = file.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].isDirectory()) {
                        deleteRecursively(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }

        // The results for children are ignored; the return value covers only this entry, and a
        // directory cannot be deleted while any child remains.
        return file.delete();
    }
}
