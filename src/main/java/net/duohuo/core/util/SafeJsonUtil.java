/*
 * Walks a JSON tree along a dot-separated path, stepping into objects by key and into arrays by
 * numeric index. Each typed getter turns whatever it finds, or nothing, into a default of its own
 * type.
 */
package net.duohuo.core.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

/**
 * Reads JSON values by a dotted path ("user.name", "pics_arr.0.url"). A missing value or a value of
 * another type reads as "", 0, false or an empty array/object, never null.
 */
public class SafeJsonUtil {
    private static Object get(Object root, String path) {
        Object node = root;
        // "pics_arr.0.url" splits into three keys; a null root, or a value on the way that is
        // neither an object nor an array, ends the walk with null.
        for (String key : path.split("\\.")) {
            if (node instanceof JSONObject) {
                node = ((JSONObject) node).get(key);
            } else if (node instanceof JSONArray) {
                JSONArray array = (JSONArray) node;
                try {
                    // A non-numeric or out-of-range index yields null: "list.5" on a three-element
                    // array finds nothing.
                    int index = Integer.parseInt(key);
                    node = index >= 0 && index < array.size() ? array.get(index) : null;
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return node;
    }

    public static String getString(JSONObject jo, String path) {
        Object value = get(jo, path);
        // Non-string values are turned into text: the number 7 reads as "7".
        return value == null ? "" : String.valueOf(value);
    }

    public static int getInteger(JSONObject jo, String path) {
        try {
            // TypeUtils may convert a value of another type, such as numeric text; when the
            // conversion throws, 0 is returned.
            Integer value = TypeUtils.castToInt(get(jo, path));
            return value == null ? 0 : value;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public static boolean getBoolean(JSONObject jo, String path) {
        try {
            Boolean value = TypeUtils.castToBoolean(get(jo, path));
            // A missing value, or one that can't be cast, reads as false.
            return value != null && value;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static JSONArray getJSONArray(JSONObject jo, String path) {
        Object value = get(jo, path);
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /**
     * This one starts from an array, so the path must begin with an index, as in "0" or "2.user".
     */
    public static JSONObject getJSONObject(JSONArray array, String path) {
        Object value = get(array, path);
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }
}
