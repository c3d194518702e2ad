/*
 * Helpers for files in the app's private storage: creating the file_preview directory under the
 * files dir, deleting a directory tree depth-first, and taking the text after the last dot of a
 * file name.
 */
package app.tbs.file;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;


public final class FileUtils2 {
    public static final FileUtils2 INSTANCE = new FileUtils2();

    private FileUtils2() {
    }

    public final void deleteRecursively(Context context, File file) {
        File[] listFiles;
        // Does nothing for a missing path, a plain file, or a listing that returns null. Delete
        // results are ignored, and File.delete removes only empty directories, so a failed child
        // delete leaves the parent in place.
        if (file.exists() && file.isDirectory() && (listFiles = file.listFiles()) != null) {
            for (File child : listFiles) {
                if (child.isFile()) {
                    child.delete();
                } else if (child.isDirectory()) {
                    deleteRecursively(context, child);
                }
            }
            file.delete();
        }
    }

    public final File getPreviewDir(Context context) {
        File file = new File(context.getFilesDir(), "file_preview");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public final String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        // For example "a.tar.gz" gives "gz", "name." gives an empty string, and ".env" gives
        // "env".
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex <= -1) {
            return "";
        }
        String extension = fileName.substring(dotIndex + 1);
        Log.d("FileUtils", "当前文件格式" + extension);
        return extension;
    }
}
