package io.flutter.plugins.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.Dart;

@RunWith(RobolectricTestRunner.class)
public class CameraPluginTest {
    static final String CAMERA = "plugins.flutter.io/camera";

    @Test
    public void compressImageScalesTurnsMarksAndSavesToTheGallery() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "photo.jpg"), target = new File(dir, "small.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(source.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        Map<String, Object> water = new HashMap<>();
        water.put("text", "Room 1");
        water.put("latitude", "31.2");
        water.put("longitude", "-121.5");
        Map<String, Object> args = new HashMap<>();
        args.put("path", source.getPath());
        args.put("water", water);
        args.put("to", target.getPath());
        args.put("save", true);
        args.put("compress", true);
        args.put("resolution", 100);

        assertEquals(true, new Dart().attach(new CameraPlugin()).call(CAMERA, "compressImage", args).value);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(target.getPath(), size);
        assertEquals(50, size.outWidth);
        assertEquals(100, size.outHeight);
        exif = new ExifInterface(target.getPath());
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME) != null);
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "UCL360/small.jpg").isFile());
    }

    @Test
    public void compressImageOfAMissingFileAnswersTheError() {
        Dart.Reply reply = new Dart().attach(new CameraPlugin()).call(CAMERA, "compressImage", Map.of("path", "/no/such.jpg"));
        assertEquals("保存相册图片失败", reply.code);
    }
}
