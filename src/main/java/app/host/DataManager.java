/*
 * Keeps shared objects in three places: a synchronized map reached through many alias methods,
 * serialized files in the app's files dir, and a private preference file for the account.
 * writeData puts a value in the map and then serializes it to key.dat, while load checks the map
 * first, falls back to that file and caches what it reads. The static account helpers commit each
 * change at once, and savePassword stores the password as Base64 text.
 */
package app.host;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's shared objects: an in-memory key/value map (controllers, lists, flags), objects
 * kept across starts as files in the app's data dir, and the saved account in preferences.
 */
public class DataManager {

    private static final String PREFS = "id_user_account";
    /**
     * Read and written only through the synchronized get, put and remove, so every access holds
     * this object's lock.
     */
    private final Map<String, Object> values = new HashMap<>();

    public synchronized Object get(String key) { return values.get(key); }
    public Object getData(String key) { return get(key); }
    public Object getValue(String key) { return get(key); }
    public Object getItem(String key) { return get(key); }

    public synchronized void put(String key, Object value) { values.put(key, value); }
    public void setData(String key, Object value) { put(key, value); }
    public void putValue(String key, Object value) { put(key, value); }
    public void setValue(String key, Object value) { put(key, value); }
    public void putItem(String key, Object value) { put(key, value); }
    public void putData(String key, Object value) { put(key, value); }

    public synchronized void remove(String key) { values.remove(key); }

    // ---- objects kept as files ----
    private static File file(Context context, String key) { return new File(context.getFilesDir(), key + ".dat"); }

    /** Keeps value in memory and writes it to the data dir; false when the write fails. */
    public boolean writeData(Context context, String key, Serializable value) {
        // Stored before the write, so if the write fails, load still returns the value for this
        // run, but not after a restart.
        put(key, value);
        // Example: the key id_user_data maps to id_user_data.dat in the files dir, the same file
        // that resetDeviceState deletes.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, key)))) {
            out.writeObject(value);
            return true;
        } catch (Exception e) {
            // Any failure, such as a value whose fields cannot be serialized, returns false
            // instead of throwing.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The cast throws ClassCastException for a value that is not Serializable, before writeData
     * runs, and nothing here catches it.
     */
    public boolean saveValue(Context context, String key, Object value) { return writeData(context, key, (Serializable) value); }

    public boolean saveObject(Context context, String key, Serializable value) { return writeData(context, key, value); }
    public Object loadObject(Context context, String key) { return load(context, key); }
    public Object getObject(String key) { return get(key); }
    public boolean save(Context context, String key, Object value) { return saveValue(context, key, value); }
    public boolean saveData(Context context, String key, Object value) { return saveValue(context, key, value); }

    /** The value in memory, else the one written by an earlier start, else null. */
    public Object load(Context context, String key) {
        Object value = get(key);
        // Returns early when memory holds a value or no file exists, so a key missing from both
        // gives null.
        if (value != null || !file(context, key).exists()) return value;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context, key)))) {
            value = in.readObject();
            // Caches what was read, so the next load skips the disk.
            put(key, value);
        } catch (Exception e) {
            // A file that cannot be read leaves value null; the file stays, so each later load
            // tries it again.
            e.printStackTrace();
        }
        return value;
    }

    public Object loadValue(Context context, String key) { return load(context, key); }

    public void removeData(Context context, String key) {
        remove(key);
        file(context, key).delete();
    }

    public void removeValue(Context context, String key) { removeData(context, key); }

    // ---- the saved account ----
    private static SharedPreferences prefs(Context context) { return context.getSharedPreferences(PREFS, 0); }

    public static String encode(String text) {
        // null gives an empty string; for example, "abc" becomes "YWJj".
        return text == null ? "" : Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decode(String text) {
        if (text == null || text.isEmpty()) return "";
        try {
            return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Text that is not valid Base64 reads back as an empty string rather than throwing.
            return "";
        }
    }

    /**
     * prefs opens the file with mode 0, which is Context.MODE_PRIVATE; commit writes synchronously
     * before returning, as it does in every saver here.
     */
    public static void saveAccount(Context context, String account) { prefs(context).edit().putString("account", account).commit(); }
    public static String getSavedAccount(Context context) { return prefs(context).getString("account", ""); }
    public static String getAccountName(Context context) { return getSavedAccount(context); }
    public static void savePassword(Context context, String password) { prefs(context).edit().putString("password", encode(password)).commit(); }
    /**
     * Decodes what savePassword encoded; a stored value that is not Base64 comes back as an empty
     * string.
     */
    public static String getSavedPassword(Context context) { return decode(prefs(context).getString("password", "")); }
    public static void saveUserEmail(Context context, String email) { prefs(context).edit().putString("email", email).commit(); }
    public static String loadUserEmail(Context context) { return prefs(context).getString("email", ""); }
    public static String getAccountEmail(Context context) { return loadUserEmail(context); }
    public static void saveUserId(Context context, String userId) { prefs(context).edit().putString("user_id", userId).commit(); }
    public static void saveToken(Context context, String token) { prefs(context).edit().putString("token", token).commit(); }

    /** Signs the saved user out: the password, id and token are set to value (callers pass ""). */
    public static void resetUserState(Context context, String value) {
        // The password is written as given, not encoded; with "" as the value, getSavedPassword
        // returns "" through decode's empty check.
        prefs(context).edit().putString("password", value).putString("user_id", value).putString("token", value).commit();
    }

    /** Drops the device data kept for the signed-in user. */
    public static void resetDeviceState(Context context, String value) {
        prefs(context).edit().putString("device_list", value).commit();
        // Deletes only the file; an id_user_data copy already loaded into an instance's map stays
        // there until remove or removeData clears it.
        file(context, "id_user_data").delete();
    }
}
