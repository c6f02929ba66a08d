/*
 * Picks bitmap sample sizes and groups gallery images by folder. computeInSampleSize, which
 * BitmapUtils.decodeSampledBitmap uses, takes the raw factor from calculateScale and rounds it up
 * to a power of two or a multiple of eight. groupImagesByBucket turns a MediaStore cursor into
 * path lists keyed by bucket name.
 */
package com.tortelix.mcloud.util;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public class MediaUtils {

    /**
     * -1 means no limit. maxNumOfPixels is a pixel budget: 4000x3000 is 12M pixels, over
     * a 4M budget that is sqrt(3) ≈ 1.73, ceiled to 2.
     */
    private static int calculateScale(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double outPixels = (double) options.outWidth * options.outHeight;

        int initialScale = 1;
        if (maxNumOfPixels == -1) {
            initialScale = 1;
        } else {
            initialScale = (int) Math.ceil(Math.sqrt(outPixels / maxNumOfPixels));
        }
        int scale = 1;
        // Without a side limit, scale is 128, so the checks below fall through to initialScale, or
        // to 1 when both limits are -1. With a limit, 4000x3000 and a minSideLength of 1000 floor
        // to 4 and 3, giving 3.
        if (minSideLength == -1) {
            scale = 128;
        } else {
            double scaleWidth = Math.floor((double) options.outWidth / minSideLength);
            double scaleHeight = Math.floor((double) options.outHeight / minSideLength);
            scale = (int) Math.min(scaleWidth, scaleHeight);
        }

        // An image smaller than minSideLength floors to 0, so this branch returns initialScale
        // instead.
        if (scale < initialScale) {
            return initialScale;
        }
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            return 1;
        } else if (minSideLength == -1) {
            return initialScale;
        }
        return scale;
    }

    public static int computeInSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int scale = calculateScale(options, minSideLength, maxNumOfPixels);
        int roundedScale = 1;
        // A scale of up to 8 rounds up to the next power of two, so 3 becomes 4. Above 8 it rounds
        // up to a multiple of 8, so 10 becomes 16.
        if (scale <= 8) {
            roundedScale = 1;
            while (roundedScale < scale) {
                roundedScale <<= 1;
            }
        } else {
            roundedScale = ((scale + 7) / 8) * 8;
        }
        return roundedScale;
    }

    /**
     * Each entry is "id&path". Files that no longer exist, and directories, are skipped. Lists
     * keep cursor order, and an empty cursor gives an empty map. The cursor must include _ID, DATA
     * and BUCKET_DISPLAY_NAME, and it stays open for the caller.
     */
    public static HashMap<String, LinkedList<String>> groupImagesByBucket(Cursor cursor) {
        HashMap<String, LinkedList<String>> data = new HashMap<String, LinkedList<String>>();

        if (cursor.moveToFirst()) {
            do {
                int imgId = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.Media._ID));
                String path = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.DATA));
                String bucketName = cursor
                        .getString(cursor
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                if (new File(path).exists() == false || new File(path).isDirectory())
                    continue;
                if (data.containsKey(bucketName)) {
                    LinkedList<String> arr = data.remove(bucketName);
                    arr.add(imgId + "&" + path);
                    data.put(bucketName, arr);
                } else {
                    LinkedList<String> arr = new LinkedList<String>();
                    arr.add(imgId + "&" + path);
                    data.put(bucketName, arr);
                }
            } while (cursor.moveToNext());
        }
        return data;
    }
}
