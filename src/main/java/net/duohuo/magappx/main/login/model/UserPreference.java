/*
 * Holds the token in the "user" shared preferences. Changes to the public field are saved only
 * when commit is called.
 */
package net.duohuo.magappx.main.login.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's token, kept across starts.
 */
public class UserPreference {
    private final SharedPreferences preferences;
    public String token;

    public UserPreference(Context context) {
        preferences = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        // A missing token reads as "", which checkLogin treats as signed out.
        token = preferences.getString("token", "");
    }

    public void commit() {
        // apply writes to disk in the background.
        preferences.edit().putString("token", token).apply();
    }
}
