/*
 * Checks that FileUtils2's preview folder is file_preview under filesDir and is created on
 * request. getFileExtension returns what follows the last dot, or "" when there is no dot.
 * deleteRecursively removes the folder together with its nested subfolders and files.
 */
package app.tbs.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtils2Test {
    @Test
    public void previewDirIsMadeNamedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileUtils2 files = FileUtils2.INSTANCE;
        File dir = files.getPreviewDir(context);
        assertEquals(new File(context.getFilesDir(), "file_preview"), dir);
        assertTrue(dir.isDirectory());
        assertTrue(new File(dir, "a/b").mkdirs() && new File(dir, "a/b/plan.v2.pdf").createNewFile());
        assertEquals("pdf", files.getFileExtension("plan.v2.pdf"));
        assertEquals("", files.getFileExtension("README"));
        files.deleteRecursively(context, dir);
        assertFalse(dir.exists());
    }
}
