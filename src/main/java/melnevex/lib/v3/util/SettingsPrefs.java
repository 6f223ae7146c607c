/*
 * Opens the app's two private preference files by name and turns a JSON object string into a map
 * using Gson.
 */
package melnevex.lib.v3.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class SettingsPrefs {

    public static SharedPreferences getAppSettings(Context context) {
        return context.getSharedPreferences("APPLICATION_SETTINGS_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getETagPrefs(Context context) {
        return context.getSharedPreferences("eTagPreference", Context.MODE_PRIVATE);
    }

    public static HashMap<String, Object> parseJsonMap(String json) {
        // Null input, unparsable JSON and JSON that parses to null all yield an empty map, so
        // callers never receive null.
        if (json == null) return new HashMap<>();
        Gson gson = new Gson();
        Type typeOfHashMap = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap<String, Object> map = null;
        try {
            // With Object values Gson reads JSON numbers as Double, so {"n":1} gives 1.0 for key
            // n.
            map = gson.fromJson(json, typeOfHashMap);
        } catch (Exception e) {}
        if (map == null) {
            return new HashMap<>();
        }
        return map;
    }

}
