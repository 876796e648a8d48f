/*
 * Static read-only accessors over two preference files whose names come from string resources: a
 * main file with boolean flags and a download file with string values keyed by id.
 * `PreferenceWriter` writes the same files and keys, so a value set there is what these methods
 * return.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaro.com.doodsapp.R;

public class PreferenceReader {

    /**
     * Looks up the value stored for `id` in the download file, returning `"0"` when `id` has never
     * been saved.
     */
    public static String getDownloadPref(Context context, String id){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_download_preference), Context.MODE_PRIVATE);
        return sharedPreferences.getString(id, "0");

    }

    /**
     * The key name comes from a string resource. A missing key reads as false, so the flag counts
     * as unset until `PreferenceWriter` stores true under that same name.
     */
    public static boolean isPermissionGranted(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.is_permission_granted),false);
    }

    /**
     * Reads the same file and key with the same `"0"` default as `getDownloadPref`.
     */
    public static String readDownloadPref(Context context, String id){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_download_preference), Context.MODE_PRIVATE);
        return sharedPreferences.getString(id, "0");

    }


    public static boolean isTaskAdded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.is_task_added),false);
    }

    public static boolean isSelfTaskAdded(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.is_self_task_added),false);
    }

    /**
     * Stays false until `PreferenceWriter.setFirstTime` runs, because that is the only writer in
     * this code that stores true under the `first_time` key.
     */
    public static boolean isFirstTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(context.getResources().getString(R.string.first_time),false);
    }

}
