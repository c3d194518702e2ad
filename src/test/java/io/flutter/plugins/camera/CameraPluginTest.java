/*
 * Calls compressImage on the camera channel through Dart and checks the picture it writes. The
 * source is an 800x400 JPEG, red on the left and blue on the right, with EXIF orientation set to
 * rotate 90. The call asks for resolution 400, a text watermark with GPS, compression, and a
 * gallery copy. The test checks the size, the turn, the mark, the EXIF fields and the copy. A
 * second call uses an image watermark, and a missing source file must come back as an error.
 */
package io.flutter.plugins.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import androidx.exifinterface.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.Dart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPluginTest {
    static final String CAMERA = "plugins.flutter.io/camera";

    @Test
    public void compressImageScalesTurnsMarksAndSavesToTheGallery() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "photo.jpg"), target = new File(dir, "small.jpg");
        // Left half red, right half blue: turned by 90 degrees, red is on top and blue below.
        Bitmap picture = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 400, 400, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(400, 0, 800, 400, paint);
        try (FileOutputStream out = new FileOutputStream(source)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(source.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // The pixels stay unturned, and only the tag says rotate 90, so any turn in the result
        // comes from the plugin.
        exif.saveAttributes();
        Map<String, Object> water = new HashMap<>();
        water.put("text", "Room 1");
        water.put("latitude", "31.2");
        // A negative longitude must be written with the reference "W", which is checked below.
        water.put("longitude", "-121.5");
        Map<String, Object> args = new HashMap<>();
        args.put("path", source.getPath());
        args.put("water", water);
        args.put("to", target.getPath());
        args.put("save", true);
        args.put("compress", true);
        args.put("resolution", 400);

        Dart dart = new Dart().attach(new CameraPlugin());
        assertEquals(true, dart.call(CAMERA, "compressImage", args).value);
        Bitmap result = BitmapFactory.decodeFile(target.getPath());
        // The turned picture is 400x800. With resolution 400 it comes out 200x400, which is half
        // size.
        assertEquals(200, result.getWidth());
        assertEquals(400, result.getHeight());
        // After the turn, (100, 50) lies in the top half, which is red, and (100, 300) lies in the
        // bottom half, which is blue.
        assertEquals(Color.RED, nearest(result.getPixel(100, 50)));
        assertEquals(Color.BLUE, nearest(result.getPixel(100, 300)));
        // The white text sits in the bottom-left corner, where the picture is all blue.
        int marked = 0;
        // Blue pixels have low red and green values, so a pixel with red and green both above 160
        // in this 60x40 corner belongs to the white text.
        for (int x = 0; x < 60; x++) {
            for (int y = 360; y < 400; y++) {
                marked += Color.red(result.getPixel(x, y)) > 160 && Color.green(result.getPixel(x, y)) > 160 ? 1 : 0;
            }
        }
        assertTrue("watermark pixels: " + marked, marked > 20);
        exif = new ExifInterface(target.getPath());
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        // The plugin writes a DATETIME tag into the target.
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME) != null);
        // The gallery copy keeps the target's file name, under Pictures/UCL360.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "UCL360/small.jpg").isFile());

        // An image watermark goes onto the turned picture too: a green square at (10, 10).
        Bitmap mark = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        mark.compress(Bitmap.CompressFormat.PNG, 100, png);
        // dx is given as an int and dy as the string "10", and the call still answers true. The
        // 40x40 square at (10, 10) covers (30, 30).
        args.put("water", Map.of("bytes", png.toByteArray(), "dx", 10, "dy", "10"));
        assertEquals(true, dart.call(CAMERA, "compressImage", args).value);
        int pixel = BitmapFactory.decodeFile(target.getPath()).getPixel(30, 30);
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
    }

    /** Red or blue, whichever the (JPEG-blurred) pixel is nearer. */
    private static int nearest(int pixel) {
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60 ? Color.RED
                : Color.blue(pixel) > 200 && Color.red(pixel) < 60 ? Color.BLUE : pixel;
    }

    @Test
    public void compressImageOfAMissingFileAnswersTheError() {
        Dart.Reply reply = new Dart().attach(new CameraPlugin()).call(CAMERA, "compressImage", Map.of("path", "/no/such.jpg"));
        // Only a path is given. The reply carries the plugin's fixed error code string instead of
        // a value.
        assertEquals("保存相册图片失败", reply.code);
    }
}
