/*
 * Fills EXIF tags of a JPEG already on disk. Capture date, device brand and model are written only
 * where the file lacks them. Optional decimal latitude and longitude strings become
 * degree/minute/second rationals with hemisphere reference tags. All changes are saved in one
 * call, and I/O failures are logged rather than thrown.
 */
package io.flutter.plugins.camera;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ExifInterfaceUtil {
    /**
     * 将经纬度转换为EXIF格式
     */
    private static String toExifCoordinate(double value) {
        // The sign is dropped because the hemisphere goes into the separate REF tag. For example,
        // 31.2304 converts to 31:13:49.44 and yields 31/1,13/1,49/1, so fractional seconds are
        // truncated.
        value = Math.abs(value);
        String coord = Location.convert(value, Location.FORMAT_SECONDS);
        String[] parts = coord.split(":");
        String[] secondParts = parts[2].split("\\.");
        String second = secondParts.length == 0 ? parts[2] : secondParts[0];
        return parts[0] + "/1," + parts[1] + "/1," + second + "/1";
    }

    /**
     * 写入exif信息
     */
    @SuppressLint("SimpleDateFormat")
    public static void writeExifInfo(String path, @Nullable String latitude, @Nullable String longitude) {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            // 日期
            if (TextUtils.isEmpty(exifInterface.getAttribute(ExifInterface.TAG_DATETIME))) {
                // EXIF date layout uses colons in the date part, stamped with the current device
                // time.
                SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.CHINA);
                String date = format.format(new Date());
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME, date);
            }
            // 相机厂商
            if (TextUtils.isEmpty(exifInterface.getAttribute(ExifInterface.TAG_MAKE))) {
                exifInterface.setAttribute(ExifInterface.TAG_MAKE, Build.BRAND);
            }
            // 相机型号
            if (TextUtils.isEmpty(exifInterface.getAttribute(ExifInterface.TAG_MODEL))) {
                exifInterface.setAttribute(ExifInterface.TAG_MODEL, Build.MODEL);
            }
            // 纬度
            if (!TextUtils.isEmpty(latitude)) {
                // A non-numeric string throws NumberFormatException out of this method, since only
                // IOException is caught. Any value not above zero, including 0.0, gets S (and W
                // below for longitude).
                double degrees = Double.parseDouble(latitude);
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifCoordinate(degrees));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, degrees > 0.0 ? "N" : "S");
            }
            // 经度
            if (!TextUtils.isEmpty(longitude)) {
                double degrees = Double.parseDouble(longitude);
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(degrees));
                exifInterface.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, degrees > 0.0 ? "E" : "W");
            }
            // The tag changes above stay in memory until this call writes them into the file.
            exifInterface.saveAttributes();
        } catch (IOException e) {
            Log.w("ExifInterfaceUtil", e);
        }
    }
}
