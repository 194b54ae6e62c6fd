package com.dormetix.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * File helpers for the Unity media side: cache names, LRU trimming, speed text and USB media scans.
 */
public class Utils4Unity {

    /**
     * Extensions, lower case, that count as movies on a USB drive.
     */
    public static final String[] movieTypes = {"mp4", "mkv", "avi", "mov", "m4v", "flv", "wmv", "ts", "3gp", "webm", "mpg", "mpeg", "rmvb"};

    /**
     * MD5 of the string as 32 lower-case hex digits, so it can be used as a file name.
     */
    public static String EncoderByMd5(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Two zero-padded hex digits per byte, so 10 prints as 0a and 16 digest bytes give 32
            // digits; Locale.US keeps the digits ASCII.
            sb.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The files directly in dir, least recently modified first; empty when dir does not exist.
     */
    public static List<File> getLruListFiles(File dir) {
        List<File> result = new ArrayList<>();
        // listFiles returns null when dir is missing or not a directory, which leaves the list
        // empty.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Subdirectories are skipped; only plain files take part in trimming.
                if (file.isFile()) {
                    result.add(file);
                }
            }
            // Ascending modification time puts the oldest file first, where trimSizeIfNeeded
            // starts deleting.
            Collections.sort(result, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        }
        return result;
    }

    /**
     * Deletes files from the front of the list (oldest first) while they take more than limitMB;
     * on internal storage also while the device has less than protectMB free.
     */
    public static void trimSizeIfNeeded(List<File> files, int limitMB, boolean internal, int protectMB) {
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // The 1024L factors make the product long, so a limit of 2048 MB or more does not overflow
        // int; 500 MB is 524288000 bytes.
        long limit = limitMB * 1024L * 1024L;
        long protect = protectMB * 1024L * 1024L;
        for (File file : files) {
            // Free space is read again before each deletion, since every delete frees some.
            boolean lowSpace = internal && file.getParentFile().getUsableSpace() < protect;
            // Deletes from the front, so the list must be oldest first, as getLruListFiles returns
            // it; stops once both limits hold.
            if (total <= limit && !lowSpace) {
                break;
            }
            // Read before delete, since a deleted file reports length 0.
            long length = file.length();
            // A file that fails to delete stays counted in total, and the loop goes on with the
            // next one.
            if (file.delete()) {
                total -= length;
                UnityLog.logd("trim cache file : " + file.getName());
            }
        }
    }

    /**
     * A speed in bytes per second as text, e.g. "1.5 M/s", "150 K/s", "512 B/s".
     */
    public static String convertFileSize(long size) {
        // 1073741824 is 1024^3 and 1048576 is 1024^2; the default locale may print a comma as the
        // decimal point.
        if (size >= 1073741824L) {
            return String.format(Locale.getDefault(), "%.1f GB/s", (float) size / 1073741824L);
        }
        if (size >= 1048576L) {
            float newSize = (float) size / 1048576L;
            // Above 100 the decimal is dropped: 150.4 prints as "150 M/s", 12.34 as "12.3 M/s".
            return String.format(Locale.getDefault(), newSize > 100 ? "%.0f M/s" : "%.1f M/s", newSize);
        }
        if (size >= 1024L) {
            float newSize = (float) size / 1024L;
            return String.format(Locale.getDefault(), newSize > 100 ? "%.0f K/s" : "%.1f K/s", newSize);
        }
        // Below 1024 the raw count is printed; negative values also land here.
        return String.format(Locale.getDefault(), "%d B/s", size);
    }

    /**
     * Root paths of the mounted removable volumes (USB drives, cards): each app files dir on such a
     * volume, cut before its "/Android/" part.
     */
    public static ArrayList<String> DetectUsbPaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        // An entry can be null for a volume that is not available, hence the null check.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null || !Environment.isExternalStorageRemovable(dir)
                    || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // Cuts at the first /Android/, so /storage/XXXX/Android/data/pkg/files gives
            // /storage/XXXX; no match, or a match at index 0, keeps the full path.
            int android = path.indexOf(File.separator + "Android" + File.separator);
            paths.add(android > 0 ? path.substring(0, android) : path);
        }
        return paths;
    }

    /**
     * Every file under root, at any depth, whose extension is one of types (case ignored).
     */
    public static ArrayList<String> getAllFilePaths(String root, String[] types) {
        ArrayList<String> result = new ArrayList<>();
        File[] files = new File(root).listFiles();
        if (files == null) {
            return result;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // Subdirectories are searched recursively, their matches added in listing order.
                result.addAll(getAllFilePaths(file.getAbsolutePath(), types));
                continue;
            }
            String name = file.getName();
            // With no dot, lastIndexOf gives -1 and extension is the whole name; the contains
            // check below then rejects it.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            for (String type : types) {
                // types are compared exactly, so they must be lower case like movieTypes.
                if (name.contains(".") && type.equals(extension)) {
                    result.add(file.getAbsolutePath());
                    break;
                }
            }
        }
        return result;
    }
}
