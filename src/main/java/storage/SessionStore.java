package storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The session of the current checkout, shared by every instance in the process: the values saved
 * in the app's SharedPreferences and the String extras of the activity that loaded it
 */
public class SessionStore {
    private static final String PREFERENCES_NAME = "checkout_session";
    private static final HashMap<String, String> values = new HashMap<String, String>();
    private static HashMap<String, String> extras;

    public void load(Context context) {
        values.clear();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getAll().entrySet()) {
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        if (context instanceof Activity) {
            extras = new HashMap<String, String>();
            Bundle bundle = ((Activity) context).getIntent().getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof String) {
                        extras.put(key, (String) value);
                    }
                }
            }
        }
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.commit();
    }

    public void clear() {
        values.clear();
        extras = null;
    }

    /**
     * @return the session's value for the key, else the launching extra of that name, else the default
     */
    public String getValue(String key, String defaultValue) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (extras != null && extras.containsKey(key)) {
            return extras.get(key);
        }
        return defaultValue;
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * @return the String extras of the activity that loaded the session, or null before one has
     */
    public HashMap<String, String> getExtras() {
        return extras;
    }
}
