/*
 * The app's settings store: every key lives in the shared preferences file gdp_private_state.
 */
package ir.tapsell.plus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * Every helper goes through prefs. Writes use apply, so getString sees them at once even though
 * the disk write finishes later.
 */
public final class AppSettings {
    private AppSettings() {
    }

    public static SharedPreferences prefs(Context context) {
        // Uses the application context, so an activity or a service passed as context reaches the
        // same file.
        return context.getApplicationContext().getSharedPreferences("gdp_private_state", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Unlike the other setters, this one takes the value before the key.
     */
    public static void putInt(Context context, int value, String key) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void putJsonArray(Context context, String key, JSONArray value) {
        putString(context, key, value.toString());
    }

    public static String getString(Context context, String key, String defaultValue) {
        return prefs(context).getString(key, defaultValue);
    }

    /** Signs out: drops the token and the services kept for the account. */
    public static void signOut(Context context) {
        // Only these two keys are removed. The vpn_running flags and sharing state stay, and a
        // running tunnel is not stopped.
        prefs(context).edit().remove("api_token").remove("services").apply();
    }
}
