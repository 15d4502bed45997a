/*
 * The app's settings store: every key lives in the shared preferences file gdp_private_state.
 */
package ir.tapsell.plus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

public final class Pa {
    private Pa() {
    }

    public static SharedPreferences a(Context context) {
        return context.getApplicationContext().getSharedPreferences("gdp_private_state", Context.MODE_PRIVATE);
    }

    public static void p(Context context, String key, String value) {
        a(context).edit().putString(key, value).apply();
    }

    public static void r(Context context, String key, boolean value) {
        a(context).edit().putBoolean(key, value).apply();
    }

    public static void s(Context context, int value, String key) {
        a(context).edit().putInt(key, value).apply();
    }

    public static void q(Context context, String key, JSONArray value) {
        p(context, key, value.toString());
    }

    public static String k(Context context, String key, String defaultValue) {
        return a(context).getString(key, defaultValue);
    }

    /** Signs out: drops the token and the services kept for the account. */
    public static void f(Context context) {
        a(context).edit().remove("api_token").remove("services").apply();
    }
}
