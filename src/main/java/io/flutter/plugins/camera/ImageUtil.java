/*
 * Loads a photo from disk and shrinks it so its long side fits a limit. It can then crop it to a
 * fixed aspect, undo its EXIF rotation, stamp a text or image watermark and re-encode it as JPEG,
 * using the RicentJpegUtil encoder when compression is requested. It then refreshes EXIF tags and
 * can copy the result into a Pictures/<app label> album that is announced to the media scanner.
 * compressImage and compressAndSave both go through loadBitmap and then processAndSave. Most steps
 * return a new Bitmap and recycle the one they received, so callers must keep using only the
 * returned bitmap.
 */
package io.flutter.plugins.camera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.exifinterface.media.ExifInterface;

import com.ricent.lib.jpeg.RicentJpegUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 图片相关工具类
 */
public class ImageUtil {

    /**
     * 保存拷贝文件
     */
    public static void saveBitmapAsJpeg(Bitmap source, File dest) throws IOException {
        // The whole JPEG is encoded at quality 100 into memory first, then written in one call.
        // The bitmap is not recycled here, so the caller can keep using it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            fos.write(baos.toByteArray());
            fos.flush();
        }
    }

    /**
     * 拷贝一份到图库
     */
    public static void copyToGallery(File in, Context context) throws IOException {
        // Returns silently without copying when the album directory is missing and cannot be
        // created.
        File out = createCopyFile(in, context);
        if (out == null) {
            return;
        }
        //保存到本地媒体库
        copyFile(in, out);
        scanMediaFile(out, context);
    }

    /**
     * io 拷贝文件
     */
    private static void copyFile(File sourceFile, File targetFile) throws IOException {
        try (InputStream inBuff = new FileInputStream(sourceFile);
             OutputStream outBuff = new FileOutputStream(targetFile)
        ) {
            byte[] b = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop, and each pass writes only the
            // len bytes actually read.
            while ((len = inBuff.read(b)) > 0) {
                outBuff.write(b, 0, len);
            }
        }
    }

    /**
     * 创建拷贝文件
     */
    private static File createCopyFile(File in, Context context) {
        // The name is split at its last dot, so "a.b.jpg" becomes "a.b_copy.jpg" and "a" becomes
        // "a_copy".
        String[] nameParts = in.getName().split("\\.(?=[^.]*$)");
        File albumFile = getAlbumDirectory(context);
        if (albumFile == null) {
            return null;
        }
        // Pictures/APPNAME/name_copy.ext
        return new File(albumFile, nameParts[0] + "_copy" + (nameParts.length > 1 ? "." + nameParts[1] : ""));
    }
    
    /**
     * 裁剪图片
     */
    private static Bitmap cropBitmap(Bitmap source, int ratio) {
        // The original reference is kept so it can be recycled once the cropped bitmap exists.
        // Ratio values other than 1 and 2 return the input untouched and unrecycled.
        Bitmap old = source;
        if (ratio == 1) {
            /* 3:4 */
            int width, height;
            int srcWidth = source.getWidth();
            int srcHeight = source.getHeight();
            int x = 0, y = 0;
            // Keeps 75% of the long side, centred, and all of the short side. A 4000x3000
            // landscape image yields a 3000x3000 region starting at x=500, and portrait images are
            // cut vertically instead.
            if (srcWidth > srcHeight) {
                // 横屏拍照
                width = (int) (srcWidth * 0.75);
                height = srcHeight;
                x = (srcWidth - width) / 2;
            } else {
                // 竖屏拍照
                width = srcWidth;
                height = (int) (srcHeight * 0.75);
                y = (srcHeight - height) / 2;
            }
            // 用于截取较大图片中的一部分图像
            source = Bitmap.createBitmap(source, x, y, width, height);
        } else if (ratio == 2) {
            /* 1:1 */
            int width = source.getWidth();
            int height = source.getHeight();
            // The square uses the shorter side, centred on the longer one: 1080x1920 gives
            // 1080x1080 starting at y=420.
            int newWidth = Math.min(width, height);
            source = Bitmap.createBitmap(source, (width - newWidth) / 2, (height - newWidth) / 2, newWidth, newWidth);
        } else {
            return source;
        }
        // 回收原图
        old.recycle();
        return source;
    }

    /**
     * 绘制水印图片
     */
    private static Bitmap drawWatermark(Bitmap source, String watermark) {
        // StaticLayout.Builder needs API 23, so older devices get the photo back without a
        // watermark and without recycling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return source;
        }
        // 字体大小
        final int textSize = getWatermarkTextSize(source);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // 颜色
        paint.setColor(Color.WHITE);
        // 字体大小
        paint.setTextSize(textSize);
        // 水平方向
        paint.setTextAlign(Paint.Align.LEFT);

        Bitmap.Config bitmapConfig = source.getConfig();
        // set default bitmap config if config not set
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // copy a mutable bitmap
        Bitmap bitmap = source.copy(bitmapConfig, true);
        // The original is recycled right after copying, so only the returned bitmap is usable.
        source.recycle();
        // get a canvas to paint over the bitmap
        Canvas canvas = new Canvas(bitmap);
        Rect textBounds = new Rect();
        paint.getTextBounds(watermark, 0, watermark.length(), textBounds);

        // Text wraps to the bitmap width minus a textSize margin on each side. The block is placed
        // textSize from the left and textSize above the bottom edge.
        int width = bitmap.getWidth() - textSize * 2;
        StaticLayout.Builder builder = StaticLayout.Builder.obtain(watermark, 0, watermark.length(), paint, width);
        StaticLayout textLayout = builder.setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(0, 1)
                .setIncludePad(true)
                .build();
        // 计算文本纵向位置
        float h = bitmap.getHeight() - textLayout.getHeight() - textSize;
        // 保存绘制状态
        canvas.save();
        // 左边间距，底部高度
        canvas.translate(textSize, h);
        // 绘制文本
        textLayout.draw(canvas);
        // 阴影
        paint.setShadowLayer(5.0f, 0.0f, 1.0f, Color.GRAY);
        // The same layout is drawn a second time with the shadow layer set, painting shadowed text
        // over the plain first pass.
        textLayout.draw(canvas);
        // 恢复原来的绘制设置
        canvas.restore();
        return bitmap;
    }

    /**
     * 获取相册文件夹
     */
    public static File getAlbumDirectory(Context context) {
        String appLabel = getAppLabel(context);
        File pictureDirectory =
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appLabel);
        // The folder is Pictures/<app label> on shared external storage. null means it did not
        // exist and mkdirs failed.
        if (pictureDirectory.exists() || pictureDirectory.mkdirs()) {
            return pictureDirectory;
        } else {
            return null;
        }
    }

    /**
     * 获取App名字
     */
    private static String getAppLabel(Context ctx) {
        ApplicationInfo applicationInfo = ctx.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes 0 means the label was given as a literal string rather than as a string
        // resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : ctx.getString(stringId);
    }

    /**
     * 水印字体大小
     */
    private static int getWatermarkTextSize(Bitmap source) {
        final int width = source.getWidth();
        final int height = source.getHeight();
        final float size = width > height ? width : height;
        // Scales 23 px per 1080 px of the long side: a 4000x3000 bitmap gives round(23*4000/1080)
        // = 85.
        return Math.round(23.0F * (size / 1080.0F));
    }

    /**
     * 保存图片
     */
    private static void saveBitmapToFile(File file, Bitmap bitmap, int quality) throws IOException {
        // The stream is flushed and closed in finally, so the file handle is released even when
        // compress throws.
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            // 保存图片
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            if (os != null) {
                os.flush();
                os.close();
            }
        }
    }

    /**
     * 加载图片
     */
    public static Bitmap loadBitmap(File source, int ratio, int resolution) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        
        // 缩小
        bitmap = scaleDownBitmap(bitmap, resolution);

        // 裁剪
        if (ratio != -1) {
            bitmap = cropBitmap(bitmap, ratio);
        }

        // Orientation is read from the source file and applied after scaling and cropping. Crop
        // geometry therefore works on the decoded pixel layout, not the displayed one.
        ExifInterface exifInterface = new ExifInterface(source.getAbsolutePath());
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateBitmap(bitmap, 90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateBitmap(bitmap, 180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateBitmap(bitmap, 270);
                break;
            // Other values, including mirrored ones, leave the bitmap as decoded.
        }
        
        return bitmap;
    }
    
    /**
     * 按最长边等比缩小
     */
    private static Bitmap scaleDownBitmap(Bitmap src, int max) {
        int width = src.getWidth();
        int height = src.getHeight();
        int longSide = Math.max(width, height);
        if (longSide > max) {
            // Both sides scale by max/longSide and are truncated: 4000x3000 with max 1920 gives
            // 0.48 and a 1920x1440 result. Images already within the limit are returned as they
            // are.
            double scaleRatio = (float) max / longSide;
            int newWidth = (int) (width * scaleRatio);
            int newHeight = (int) (scaleRatio * height);
            // 处理图片
            Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Drawing into a fresh ARGB_8888 bitmap through a destination rect does the
            // resampling, and the source is recycled afterwards.
            canvas.drawBitmap(src, null, new Rect(0, 0, newWidth, newHeight), null);
            src.recycle();
            return bitmap;
        }
        return src;
    }

    public static Bitmap rotateBitmap(Bitmap source, int rotationAngleDegree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotationAngleDegree);
        // A 90 or 270 degree turn swaps width and height. Filtering is on to smooth the resampled
        // pixels.
        Bitmap rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        source.recycle();
        return rotatedBitmap;
    }

    public static void processAndSave(Context context, int degrees, Bitmap bitmap, Map<String, Object> watermarkMap, File targetFile, int quality, boolean isSave, boolean isCompress) throws IOException {
        String latitude = null, longitude = null;
        // 水印
        if (watermarkMap != null && !watermarkMap.isEmpty()) {
            // Coordinates come from the watermark map only when it is non-empty. They end up in
            // EXIF, not drawn on the image.
            Object latitudeObj = watermarkMap.get("latitude");
            Object longitudeObj = watermarkMap.get("longitude");
            latitude = latitudeObj != null ? latitudeObj.toString() : null;
            longitude = longitudeObj != null ? longitudeObj.toString() : null;

            Object textObj = watermarkMap.get("text");
            // A text entry takes priority. The image overlay needs bytes, dx and dy all present,
            // otherwise nothing is drawn.
            if (textObj != null) {
                bitmap = drawWatermark(bitmap, textObj.toString());
            } else {
                // bytes must be a byte array or the cast throws. dx and dy may be any objects
                // whose string form parses as a float, giving the overlay's top-left pixel offset.
                byte[] bytes = (byte[]) watermarkMap.get("bytes");
                Object dxObj = watermarkMap.get("dx");
                Object dyObj = watermarkMap.get("dy");

                if (bytes != null && dxObj != null && dyObj != null) {
                    Canvas canvas = new Canvas(bitmap);
                    Bitmap fgBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    float dx = Float.parseFloat(dxObj.toString());
                    float dy = Float.parseFloat(dyObj.toString());
                    canvas.drawBitmap(fgBitmap, dx, dy, null);
                    fgBitmap.recycle();
                }
            }
        }

        // 处理旋转
        if (degrees != -1) {
            // Maps the caller's value to a clockwise rotation: 0 turns 270, 270 turns 180 and 180
            // turns 90. -1, 90 and any other value leave the bitmap as it is.
            int rotate = -1;
            switch (degrees) {
                case 0:
                    rotate = 270;
                    break;
                case 270:
                    rotate = 180;
                    break;
                case 180:
                    rotate = 90;
                    break;
            }
            if (rotate != -1) {
                bitmap = rotateBitmap(bitmap, rotate);
            }
        }

        // 压缩图片
        if (!isCompress || RicentJpegUtil.compressBitmap(bitmap, quality, targetFile.getPath(), true) != 1) {
            // Reached when compression is off or the RicentJpegUtil encoder returns anything other
            // than 1, so the target file is written either way.
            saveBitmapToFile(targetFile, bitmap, quality);
        }
        // The bitmap is recycled once encoded. EXIF tags are written afterwards because
        // writeExifInfo edits the saved file on disk, not the bitmap.
        bitmap.recycle();

        // 写入EXIF信息
        ExifInterfaceUtil.writeExifInfo(targetFile.getPath(), latitude, longitude);

        // 保存到图库
        if (isSave) {
            File albumFile = getAlbumDirectory(context);
            if (albumFile == null) {
                return;
            }
            // The gallery copy keeps the target's file name. If the album directory is
            // unavailable, the method returns after the target has already been written.
            File galleryFile = new File(albumFile, targetFile.getName());
            copyFile(targetFile, galleryFile);
            scanMediaFile(galleryFile, context);
        }
    }

    /**
     * 压缩图片
     */
    public static void compressImage(Context context, String path,
                                     Map<String, Object> watermarkMap, String to, int quality,
                                     boolean isSave, boolean isCompress, int resolution) throws IOException {
        // 校验文件
        File source = new File(path);
        // A missing source throws FileNotFoundException before any decoding.
        if (!source.exists()) {
            throw new FileNotFoundException();
        }
        // Setting both to -1 disables cropping in loadBitmap and the extra rotation in
        // processAndSave, so this path only scales, fixes EXIF orientation, watermarks and
        // re-encodes.
        int ratio = -1;
        int degrees = -1;

        // 加载图片
        Bitmap bitmap = loadBitmap(source, ratio, resolution);

        // 目标输出文件
        File targetFile = null;
        // A null, empty or literal "null" destination means the source file is overwritten in
        // place.
        if (to != null && !"".equals(to) && !"null".equals(to)) {
            targetFile = new File(to);
        } else {
            targetFile = source;
        }

        processAndSave(context, degrees, bitmap, watermarkMap, targetFile, quality, isSave, isCompress);
    }

    /**
     * 保存到媒体
     */
    private static void scanMediaFile(File file, Context context) {
        // Broadcasts a scan request for the file URI so the gallery picks up the new image.
        Uri uri = Uri.fromFile(file);
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
        context.sendBroadcast(scanFileIntent);
    }

    /**
     * Always writes the result back over the source file. The resolution argument is the
     * long-side limit passed to scaling.
     */
    public static void compressAndSave(Context context, File source, int degrees, Map<String, Object> watermarkMap, int quality, boolean isSave, boolean isCompress, int ratio, int resolution, boolean isCopy) throws IOException {
        // 加载图片
        Bitmap bitmap = loadBitmap(source, ratio, resolution);
        // 保持原图
        if (isCopy) {
            // The copy is written at quality 100 from the loaded bitmap, before any watermark, as
            // name_copy.ext in the album and then scanned. The bitmap stays alive for
            // processAndSave.
            File out = createCopyFile(source, context);
            if (out != null) {
                saveBitmapAsJpeg(bitmap, out);
                scanMediaFile(out, context);
            }
        }
        // 处理并保存
        processAndSave(context, degrees, bitmap, watermarkMap, source, quality, isSave, isCompress);
    }
}
