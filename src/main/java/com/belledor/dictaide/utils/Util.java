package com.belledor.dictaide.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.belledor.dictaide.Common;

import java.io.File;
import java.util.List;

/**
 * Class collects frequently used Path Names & methods
 */
public class Util {

    /**
     * To set path of internal/external memory depending on Build version and Preference setting.
     * Preference reference to figure out if external SD card is set.
     * @param pref : Preference
     * @param context : Application Context -- use getContext() for fragments
     * @return : String containing Path information.
     */
    public static String BASE_PATH(SharedPreferences pref, Context context) {
        String path;
        boolean isStorage = pref.getBoolean("prefStorage", false);
        // Below KitKat only the primary dir is reported, so the secondary card path comes from the
        // stored "storage_path" preference, which may be an empty string if never set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            if (isStorage)
                path = pref.getString(Common.PREF_STORAGE_PATH, "");
            else
                path = ContextCompat.getExternalFilesDirs(context, null)[0].getPath();
        } else {
            // Index 0 is the primary external files dir; index 1 is the first secondary volume,
            // which the list can hold as null when that volume is unavailable, so both length and
            // null are checked before choosing it.
            if (context.getExternalFilesDirs(null).length > 1 && context.getExternalFilesDirs(null)[1] != null && isStorage)
                path = context.getExternalFilesDirs(null)[1].getPath();
            else
                path = context.getExternalFilesDirs(null)[0].getPath();

        }
        return path;
    }

    public static String TEMP_PATH(SharedPreferences pref, Context context){
        return AIDE_PATH(pref,context) + File.separator + ".temp";
    }

    public static String AIDE_PATH(SharedPreferences pref, Context context){
        // All other paths nest under this one, so changing BASE_PATH or ".Aide" relocates every
        // app folder at once.
        return BASE_PATH(pref,context) + File.separator + ".Aide";
    }

    public static String DICT_PATH(SharedPreferences pref, Context context){
        return AIDE_PATH(pref,context) + File.separator + "dict";
    }

    public static String GROUP_PATH(SharedPreferences pref, Context context){
        return AIDE_PATH(pref,context) + File.separator + "gdir";
    }

    public static String WLST_PATH(SharedPreferences pref, Context context){
        return AIDE_PATH(pref,context) + File.separator + "wlst";
    }

    /**
     * Recursive Function to filter given folder file.
     * @param f : Folder to be searched
     * @param files : List to save the files
     * @param suffix : File extension to filter
     * @return : The list of matching files
     */
    public static List<File> filterFile(File f, List<File> files, String suffix){
        if (f.isDirectory()) {
            // listFiles() returns null when the directory cannot be read, which would throw here;
            // the list is shared and filled in place, so it is also the return value.
            for (File c : f.listFiles()) {
                filterFile(c,files, suffix);
            }
        }
        else{
            // Matching is case-sensitive on the name, e.g. suffix ".txt" skips "A.TXT".
            if (f.isFile() && f.getName().endsWith(suffix))
                files.add(f);
        }
        return files;
    }

    /**
     * Recursive method to delete file/folder
     * @param path : Path of file/folder to be deleted
     */
    public static void deleteRecursive(String path){
        deleteRecursive(new File(path));
    }
    public static void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because File.delete() does not remove a non-empty directory;
        // a failed delete is silently ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Function to convert dp to pixel
     * @param dp : dp value to convert to pixel
     * @param context : App Context
     * @return : The value in pixels
     */
    public static int px(double dp, Context context)
    {
        float density = context.getResources().getDisplayMetrics().density;
        // Truncates toward zero, e.g. 10.5 dp at density 1.5 gives 15 px.
        return (int)(dp * density);
    }

    public static byte[] toPrimitiveByteArray(List<Byte> list) {
        final byte[] ret = new byte[list.size()];
        // A null element throws on unboxing.
        for (int i = 0; i < ret.length; i++) ret[i] = list.get(i);
        return ret;
    }

    public static boolean[] toPrimitiveBooleanArray(List<Boolean> list) {
        boolean [] ret = null;
        int i = 0;
        // An empty list yields null rather than an empty array, so callers must check for null.
        if(list.size()>0) {
            ret = new boolean[list.size()];
            for (Boolean b : list) ret[i++] = b;
        }
        return ret;
    }
}
