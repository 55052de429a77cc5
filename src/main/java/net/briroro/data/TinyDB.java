/*
 * Stores strings in the app's default shared preferences, and a list of strings as one string
 * joined with a single separator character. A key never written reads as "", and so as an empty
 * list.
 */
package net.briroro.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class TinyDB {
    private static final String DIVIDER = "\u001F";
    private SharedPreferences preferences;

    public TinyDB(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public ArrayList<String> getListString(String key) {
        // Copied into an ArrayList because Arrays.asList is fixed-size; an element that held the
        // separator comes back as two.
        return new ArrayList<>(Arrays.asList(TextUtils.split(getString(key), DIVIDER)));
    }

    public void putListString(String key, ArrayList<String> list) {
        putString(key, TextUtils.join(DIVIDER, list));
    }
}
