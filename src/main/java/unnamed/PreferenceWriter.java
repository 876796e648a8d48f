/*
 * Static writers over the main and download preference files that `PreferenceReader` reads. Every
 * method opens the file, edits one or more keys and calls `commit`, which writes to disk
 * synchronously before returning.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.allaro.com.doodsapp.R;

public class PreferenceWriter {


    /**
     * Putting a null string removes the key, so later reads of mobile, name, image or `regId` get
     * their defaults. All four removals land in one commit.
     */
    public static void clearUserSession(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(context.getResources().getString(R.string.usermobile), null);
        editor.putString(context.getResources().getString(R.string.username), null);
        editor.putString(context.getResources().getString(R.string.user_img), null);
        editor.putString("regId", null);
        editor.commit();

    }

    /**
     * Stores `value` under `id` in the download file. A later `getDownloadPref` with the same `id`
     * returns it instead of `"0"`.
     */
    public static void saveDownloadPref(Context context, String id, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_download_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(id, value);
        editor.commit();
    }

    /**
     * The `boolean` returned by `commit` is ignored, so this reports true even when the write
     * fails.
     */
    public static boolean savePreference(Context context, String name, boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
        return true;

    }

    /**
     * After this, `PreferenceReader.isFirstTime` returns true. Nothing in this code sets the flag
     * back to false.
     */
    public static void setFirstTime(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(context.getResources().getString(R.string.first_time), true);
        editor.commit();


    }

    public static void saveDownloadKey(Context context, String id, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_download_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(id,id);
        editor.commit();
    }

    /**
     * Writes `name` as given, so callers must pass the same resource-derived key that
     * `PreferenceReader` reads.
     */
    public static void setPreference(Context context, String name, boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getResources().getString(R.string.master_doods_preference), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }




}
