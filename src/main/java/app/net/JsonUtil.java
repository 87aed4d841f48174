/*
 * Converts between JSON text and plain Java collections using org.json. parse() turns a JSON
 * object string into nested HashMap, ArrayList and boxed values through the recursive
 * fromJsonValue. toJson() goes the other way for a HashMap, writing it through writeMap into a
 * JSONStringer. Errors are printed and yield null or a partly written stringer.
 */
package app.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

abstract public class JsonUtil {
    /**
     * Only HashMap input is converted; anything else, including null, returns null.
     */
    public static JSONStringer toJson(Object value) {
        JSONStringer result = null;
        try {
            if (value != null && HashMap.class.isInstance(value)) {
                result = new JSONStringer();
                result = writeMap(value, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Recurses into arrays and objects. Any value of an unlisted type, such as JSONObject.NULL,
     * becomes null.
     */
    private static Object fromJsonValue(Object value) {
        Object result = null;
        try {
            if (JSONArray.class.isInstance(value)) {
                JSONArray json = (JSONArray) value;
                result = null;
                if (json != null) {
                    ArrayList<Object> array = new ArrayList<Object>();
                    for (int i = 0, len = json.length(); i < len; i++) {
                        array.add(fromJsonValue(json.get(i)));
                    }
                    result = array;
                }
            } else if (JSONObject.class.isInstance(value)) {
                JSONObject json = (JSONObject) value;
                result = null;
                if (json != null) {
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    // names() is null for an empty object, which yields an empty map.
                    JSONArray names = json.names();
                    if (names != null) {
                        for (int i = 0, len = names.length(); i < len; i++) {
                            Object name = names.get(i);
                            if (String.class.isInstance(name)) {
                                Object jsonValue = json.get(name.toString());
                                Object temp = fromJsonValue(jsonValue);
                                item.put(name.toString(), temp);
                            }
                        }
                    }
                    result = item;
                }
            } else if (String.class.isInstance(value)) {
                result = value.toString();
            } else if (Integer.class.isInstance(value)) {
                result = ((Integer) value).intValue();
            } else if (Long.class.isInstance(value)) {
                result = ((Long) value).longValue();
            } else if (Boolean.class.isInstance(value)) {
                result = ((Boolean) value).booleanValue();
            } else if (Double.class.isInstance(value)) {
                result = ((Double) value).doubleValue();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Nested maps are written into the same writer, so the result is one document. A non-String
     * key throws a ClassCastException, which is printed, and the partly written writer is
     * returned.
     */
    private static JSONStringer writeMap(Object map, JSONStringer writer) {
        if (writer == null)
            writer = new JSONStringer();
        try {
            HashMap<String, Object> hash = (HashMap<String, Object>) map;
            writer.object();
            for (Object name : hash.keySet()) {
                Object value = hash.get(name);

                if (HashMap.class.isInstance(value)) {
                    writer.key((String) name);
                    writeMap(value, writer);
                } else if (List.class.isInstance(value)) {
                    writer.key((String) name);
                    writer.array();
                    for (Object x : (List<?>) value) {
                        // Map elements in a list become nested objects; every other element goes
                        // to value().
                        if (HashMap.class.isInstance(x))
                            writeMap(x, writer);
                        else
                            writer.value(x);
                    }
                    writer.endArray();
                } else {
                    writer.key((String) name);
                    writer.value(value);
                }
            }
            writer.endObject();
            return writer;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return writer;
    }

    /**
     * Only a top-level JSON object is converted. Null or empty text, arrays and scalars return
     * null.
     */
    public static Object parse(String response) {
        Object result = null;
        try {

            if (response != null && response.length() != 0) {
                Object value = new JSONTokener(response).nextValue();
                if (JSONObject.class.isInstance(value)) {
                    result = fromJsonValue(value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
