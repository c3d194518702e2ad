package app.tbs.file;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;


public final class FileUtils2 {
    public static final FileUtils2 INSTANCE = new FileUtils2();

    private FileUtils2() {
    }

    /**
     * Missing paths and plain files are left alone; children go first because a nonempty directory
     * cannot be deleted.
     */
    public final void deleteRecursively(Context context, File file) {
        File[] listFiles;
        if (file.exists() && file.isDirectory() && (listFiles = file.listFiles()) != null) {
            for (File file2 : listFiles) {
                if (file2.isFile()) {
                    file2.delete();
                } else if (file2.isDirectory()) {
                    deleteRecursively(context, file2);
                }
            }
            file.delete();
        }
    }

    public final File getPreviewDir(Context context) {
        // Lives under the app's private files directory and is created on first use.
        File file = new File(context.getFilesDir(), "file_preview");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public final String getFileExtension(String str) {
        // Null or empty names, and names without a dot, give an empty string.
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        int dotIndex = str.lastIndexOf('.');
        if (dotIndex <= -1) {
            return "";
        }
        String substring = str.substring(dotIndex + 1);
        Log.d("FileUtils", "当前文件格式" + substring);
        return substring;
    }
}
