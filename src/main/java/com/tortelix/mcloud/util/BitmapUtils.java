/*
 * Loads, resizes, rotates and saves bitmaps. loadScaledBitmap ties most of these together: it
 * reads the EXIF rotation, decodes a downsampled copy with decodeSampledBitmap (whose sample size
 * comes from MediaUtils.computeInSampleSize), scales it to the requested width and turns it
 * upright with rotateBitmap. compressBitmapToSize shrinks the dimensions toward a size budget, and
 * saveBitmap writes a PNG into AppConfig.IMAGE_CACHE_DIR. rotateBitmap recycles its input, so
 * callers must keep only the bitmap it returns.
 */
package com.tortelix.mcloud.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Environment;
import android.text.TextUtils;

import com.tortelix.mcloud.application.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

    /**
     * Decodes twice. The first pass, with inJustDecodeBounds set, only fills outWidth and
     * outHeight. The second decodes the pixels with a sample size that fits a 4M-pixel budget, so
     * 4000x3000 gets 2. Returns null for an empty path or when decoding runs out of memory.
     */
    public static Bitmap decodeSampledBitmap(String path) {
        if (!TextUtils.isEmpty(path)) {
            BitmapFactory.Options option = new BitmapFactory.Options();
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, option);
            option.inSampleSize = MediaUtils.computeInSampleSize(option, -1, 1024 * 1024 * 4);
            option.inJustDecodeBounds = false;
            option.inInputShareable = true;
            option.inPurgeable = true;
            try {
                return BitmapFactory.decodeFile(path, option);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Bitmap compressBitmapToSize(Bitmap image, double size) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, os);
        // Measures the size in KB of a quality-100 JPEG. The byte count is divided as an int, so
        // the fraction is dropped before widening.
        double imageSize = os.toByteArray().length / 1024;
        if (imageSize <= size) {
            return image;
        }
        // Dividing both sides by the square root of the ratio cuts the area by the ratio. 800 KB
        // against a 200 KB target gives 4, so 4000x3000 becomes 2000x1500. The result is not
        // measured again.
        double times = imageSize / size;
        double newW = image.getWidth() / Math.sqrt(times);
        double newH = image.getHeight() / Math.sqrt(times);
        // scaleBitmapTo takes the width first.
        return scaleBitmapTo(image, newW, newH);
    }

    public static Bitmap scaleBitmap(Bitmap image, int width, int height) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        // Takes the larger ratio so the result covers both targets with the aspect ratio kept:
        // 400x300 to 200x200 uses max(0.5, 0.667), giving about 267x200.
        float scale = Math.max((float) width / w, (float) height / h);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap mBitmap = Bitmap.createBitmap(image, 0, 0, w, h, matrix, true);
        return mBitmap;
    }

    public static Bitmap loadScaledBitmap(String picturePath, int width) {
        int angle = readExifRotation(picturePath);
        Bitmap resizedBitmap;
        Bitmap bmp = decodeSampledBitmap(picturePath);
        if (bmp == null) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Images narrower than width are not enlarged, only rotated.
        if (w < width) {
            return rotateBitmap(angle, bmp);
        }
        // Scales to exactly width with the aspect ratio kept: 3000x2000 to 750 gives 0.25, so
        // 750x500. Rotating after scaling turns the smaller bitmap.
        float scale = width * 1.0f / w;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        resizedBitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
        if (angle != 0 && resizedBitmap != null) {
            resizedBitmap = rotateBitmap(angle, resizedBitmap);
        }
        return resizedBitmap;
    }

    public static int readExifRotation(String imagePath) {
        int rotationInDegrees = 0;
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            int rotation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations map to degrees. Mirrored orientations, a missing tag
            // and an unreadable file all give 0.
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
                default:
                    rotationInDegrees = 0;
                    break;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotationInDegrees;
    }

    /**
     * A zero angle or a null bitmap returns the input untouched. Otherwise the input is recycled
     * once the rotated copy exists, so it must not be drawn again.
     */
    public static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
        if (degree == 0 || bitmap == null)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        System.out.println("degrees=" + degree);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return resizedBitmap;
    }

    /**
     * Returns "" for a null bitmap, null when external storage isn't mounted or writing fails, and
     * the full path otherwise. name is appended to AppConfig.IMAGE_CACHE_DIR with no separator
     * added, and an existing file with that name is replaced. PNG is lossless, so the quality
     * argument has no effect.
     */
    public static String saveBitmap(Bitmap bitmap, String name) {
        if (bitmap == null)
            return "";
        // 判断是否可以对SDcard进行操作
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File dirFile = new File(AppConfig.IMAGE_CACHE_DIR);
            if (!dirFile.exists()) { // 如果不存在，那就建立这个文件夹
                dirFile.mkdirs();
            }
        } else {
            return null;
        }
        //压缩文件保存
        String fileName = AppConfig.IMAGE_CACHE_DIR + name;
        File file = new File(fileName);
        FileOutputStream fos = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            fos = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }

            } catch (IOException e) {
                return null;
            }
        }
        return  fileName;
    }

    /**
     * Width and height scale independently, so the aspect ratio changes unless the targets are
     * proportional, as the ones from compressBitmapToSize are.
     */
    public static Bitmap scaleBitmapTo(Bitmap bitmap, double widthTo,
                                       double heightTo) {
        if (bitmap == null) {
            return null;
        }
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        float scaleWidth = (float) widthTo / w;
        float scaleHeight = (float) heightTo / h;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap mBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int) w, (int) h,
                matrix, true);
        return mBitmap;
    }
}
