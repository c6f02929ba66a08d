/*
 * File helpers for copying bytes, formatting sizes for display, summing a directory tree and
 * building a shareable Uri for a file. The methods share no state and can be called in any order.
 */
package com.tortelix.mcloud.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * Creates missing parent directories and overwrites any existing destination. Any exception,
     * including a path with no parent, returns false. try-with-resources closes both streams.
     */
    public static boolean copyFile(String sourcePath, String destinationPath) {
        try {
            File dest = new File(destinationPath);
            File pfile = dest.getParentFile();
            if (!pfile.exists()) {
                pfile.mkdirs();
            }
            int byteRead = 0;
            try (InputStream inStream = new FileInputStream(sourcePath); // 读入原文件
                 OutputStream outStream = new FileOutputStream(destinationPath)) {
                byte[] buffer = new byte[1024];
                while ((byteRead = inStream.read(buffer)) > 0) {
                    outStream.write(buffer, 0, byteRead);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Uses binary thresholds and two decimals: 1536 becomes "1.50KB" and 5 stays "5B". Sizes from
     * 1 GiB up end in "G".
     */
    public static String formatFileSize(long size) {
        String fileSize = "";
        DecimalFormat df = new DecimalFormat("#.00");
        if (size < 1024) {
            fileSize = size + "B";
        } else if (size < 1024 * 1024) {
            double kbsize = (double) size / 1024;
            fileSize = df.format(kbsize) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            double mbsize = (double) size / 1024 / 1024;
            fileSize = df.format(mbsize) + "MB";
        } else {
            double gbsize = (double) size / 1024 / 1024 / 1024;
            fileSize = df.format(gbsize) + "G";
        }
        return fileSize;
    }

    /**
     * A plain file returns 0 rather than its length. Each subdirectory adds its own entry length
     * plus its contents; the contents of a directory that can't be listed count as 0.
     */
    public static long getDirectorySize(File file) {
        if (file == null) {
            return 0;
        }
        long size = 0;
        if (!file.isDirectory()) {
            return size;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return size;
        }
        for (File temp : files) {
            if (temp.isFile()) {
                size += temp.length();
            } else if (temp.isDirectory()) {
                size += temp.length();
                size += getDirectorySize(temp);
            }
        }
        return size;
    }

    public static Uri getFileUri(Context context, File file){
        Uri fileUri = null;
        if (context != null && file != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile
                        (context.getApplicationContext(),
                                context.getApplicationContext().getPackageName() + ".fileprovider", file);

            } else {
                fileUri = Uri.fromFile(file);
            }
            return fileUri;
        }
        throw new NullPointerException();
    }
}
