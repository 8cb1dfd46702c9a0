/*
 * Wraps an org.json JSONObject so callers can read and write fields without handling
 * JSONException: failures are logged under the tag "JSON" and become null, a default or an empty
 * list. Constructors set the single obj field, put, putAll, remove and setKey change it in place,
 * and the getters read it. Values merged through putAll pass through wrap and toJsonArray, which
 * turn collections, arrays and maps into JSON types.
 */
package com.lorvebex.fantasy.webview;

import android.util.Log;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON相关操作类.
 */
public class JSON {

    /**
     * Null after the String constructor gets empty or unparseable text, or after wrapping a null
     * JSONObject; isEmpty and both get methods treat that as an empty object.
     */
    private JSONObject obj = null;

    public JSON() {
        obj = new JSONObject();
    }

    /**
     * 将字符串形式的json转化为json对象
     */
    public JSON(String text) {
        try {
            // Returning here leaves obj null rather than empty, so isEmpty reports true.
            if (StringUtil.isEmpty(text))
                return;
            obj = new JSONObject(text);
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + text, e);
        }
    }

    /**
     * 将map集合转换为JSON对象
     */
    public JSON(Map map) {
        obj = new JSONObject(map);
    }

    public JSON(JSONObject obj) {
        this.obj = obj;
    }

    /**
     * 添加一个key-value值
     */
    public void put(String name, Object value) {
        try {
            this.obj.put(name, value);
        } catch (JSONException e) {
            Log.e("JSON", e.getMessage(), e);
        }
    }

    public void remove(String name) {
        try {
            this.obj.remove(name);
        } catch (Exception e) {
            Log.e("JSON", e.getMessage(), e);
        }
    }

    /**
     * 添加一个map
     */
    public void putAll(Map map) {
        try {
            if (obj == null) {
                return;
            }
            if (map == null) {
                return;
            }
            Iterator<Map.Entry> item = map.entrySet().iterator();
            while (item.hasNext()) {
                Map.Entry e = item.next();
                // Keys are cast to String; a non-String key throws and stops the loop, so earlier
                // entries stay merged and later ones are dropped. A value that wrap turns into
                // null removes that key, since JSONObject.put with null deletes the mapping.
                obj.put((String) e.getKey(), this.wrap(e.getValue()));
            }
        } catch (Exception e) {
            Log.e("JSON", e.getMessage(), e);
        }
    }

    public void putAll(JSON json) {
        try {
            if (obj == null) {
                return;
            }
            if (json.getObj() == null) {
                return;
            }
            Iterator<String> keys = json.getObj().keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // These values come from another JSONObject, so wrap usually passes them through
                // and both objects then share nested JSONObject and JSONArray instances.
                obj.put(key, this.wrap(json.getObj().get(key)));
            }
        } catch (Exception e) {
            Log.e("JSON", e.getMessage(), e);
        }
    }


    /**
     * 获取当前的json字符串
     */
    @Override
    public String toString() {
        return obj.toString();
    }

    public static JSONObject toJson(Map map) {
        return new JSONObject(map);
    }

    /**
     * 返回当前的json对象
     */
    public JSON get() {
        // The new wrapper holds the same JSONObject reference, so changes made through either one
        // show in both.
        return new JSON(this.obj);
    }

    public JSONObject getObj() {
        return this.obj;
    }

    public boolean isEmpty() {
        if (this.obj == null) {
            return true;
        } else {
            return this.obj.length() == 0;
        }
    }

    public String get(String key) {
        String result = null;
        try {
            if (obj == null) {
                return null;
            }
            if (!obj.has(key)) {
                return null;
            }
            // getString turns non-string values into text, so a stored 5 comes back as "5"; an
            // empty string is then reported as null, like a missing key.
            result = obj.getString(key);
            if ("".equals(result)) {
                return null;
            }
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return result;
    }

    public String get(String key, String defStr) {
        String result = defStr;
        try {
            if (obj == null) {
                return defStr;
            }
            if (!obj.has(key)) {
                return defStr;
            }
            // Unlike get(key), an empty string is returned as is, not replaced by defStr.
            result = obj.getString(key);
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return result;
    }

    public Integer getInteger(String key) {
        String result = this.get(key);
        if (result == null) {
            return null;
        } else {
            // A value such as "1.5" makes Integer.valueOf throw NumberFormatException, which is
            // not caught here.
            return Integer.valueOf(result);
        }
    }

    public Long getLong(String key) {
        String result = this.get(key);
        if (result == null) {
            return null;
        } else {
            return Long.valueOf(result);
        }
    }

    public JSON getJsonObj(String key) {
        JSON result = null;
        try {
            JSONObject tempObj = obj.getJSONObject(key);
            if (tempObj != null) {
                result = new JSON(tempObj);
            }
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return result;
    }

    public List<String> getList(String key) {
        List<String> vals = new ArrayList();
        try {
            // optJSONArray gives null for a missing or non-array value, so that case returns an
            // empty list without logging.
            JSONArray array = obj.optJSONArray(key);

            if (array == null || array.length() == 0) {
                return vals;
            }
            int size = array.length();
            for (int i = 0; i < size;i++) {
                vals.add(array.getString(i));
            }
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return vals;
    }

    public List<Integer> getIntegerList(String key){
        List<Integer> vals = new ArrayList();
        try {
            // getJSONArray throws for a missing or non-array key; the catch logs it and the empty
            // list is still returned.
            JSONArray array = obj.getJSONArray(key);
            if (array == null || array.length() == 0) {
                return vals;
            }
            for (int i = 0, size = array.length(); i < size; i++) {
                vals.add(array.getInt(i));
            }
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return vals;
    }
    public List<JSON> getJsonList(String key) {
        List<JSON> vals = new ArrayList();
        try {
            JSONArray array = obj.getJSONArray(key);
            if (array == null || array.length() == 0) {
                return vals;
            }
            for (int i = 0, size = array.length(); i < size; i++) {
                // An element that is not an object throws mid-loop, so the list keeps what was
                // read so far; for [{"a":1}, 3] it holds one JSON.
                vals.add(new JSON(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return vals;
    }

    /**
     * Only keys that already exist are replaced; an unknown key leaves obj unchanged.
     */
    public JSONObject setKey(String key, String value) {
        try {
            if (!obj.has(key)) {
                return obj;
            }
            obj.put(key, value);
        } catch (JSONException e) {
            Log.e("JSON", "JSON 解析异常-->" + key, e);
        }
        return obj;
    }

    /**
     * JSON types, boxed primitives and Strings pass through; collections and maps are converted,
     * arrays go through toJsonArray, other java.* objects become their toString text, and anything
     * else or any exception yields null.
     */
    private Object wrap(Object o) {
        if (o == null) {
            return null;
        } else if (!(o instanceof JSONArray) && !(o instanceof JSONObject)) {
            try {
                if (o instanceof Collection) {
                    return new JSONArray((Collection) o);
                } else if (o.getClass().isArray()) {
                    return this.toJsonArray(o);
                } else if (o instanceof Map) {
                    return new JSONObject((Map) o);
                } else if (!(o instanceof Boolean) && !(o instanceof Byte) && !(o instanceof Character)
                        && !(o instanceof Double) && !(o instanceof Float) && !(o instanceof Integer)
                        && !(o instanceof Long) && !(o instanceof Short) && !(o instanceof String)) {
                    // For example, a java.util.Date is stored as its toString text, while an
                    // instance of an app class becomes null.
                    return o.getClass().getPackage().getName().startsWith("java.") ? o.toString() : null;
                } else {
                    return o;
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            return o;
        }
    }

    private JSONArray toJsonArray(Object array) throws JSONException {
        if (!array.getClass().isArray()) {
            throw new JSONException("Not a primitive array: " + array.getClass());
        } else {
            // Array.get boxes primitive elements, so an int[] {1, 2} becomes [1,2]; nested arrays
            // recurse through wrap.
            int length = Array.getLength(array);
            JSONArray result = new JSONArray();

            for (int i = 0; i < length; ++i) {
                result.put(this.wrap(Array.get(array, i)));
            }

            return result;
        }
    }
}
