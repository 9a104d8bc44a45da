/*
 * Static helpers with no shared state: duration formatting, recursive disk size, a one-button
 * error dialog, and orientation and screen-size lookups.
 */
package jf.twitultimate.application.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import java.io.File;

public class Utils {

    /**
     * m:ss below an hour, h:mm:ss from an hour on.
     */
    public static String formatMillis(int millis) {
        // Whole seconds are taken by truncation: 3725000 ms gives 3725 s, which is 1 h, 2 min and
        // 5 s, so "1:02:05". 59999 ms gives "0:59".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }

    /**
     * The size in bytes of a file, or of all the files under a folder.
     */
    public static long getFolderSize(File file) {
        // A plain file counts its own length; File.length gives 0 for a path that does not exist.
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        // listFiles returns null for a folder that cannot be read, and such a folder then counts
        // as 0 bytes.
        if (files != null) {
            for (File child : files) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    public static void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context).setTitle("Error")
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }

    public static boolean isOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static Point getDisplaySize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        return size;
    }
}
