/*
 * Converts an org.json JSONObject into a React Native WritableMap, copying each key by its value
 * type, recursing into nested objects and passing nested arrays to ReactJsonArrayConverter. A null
 * or empty object yields null, not an empty map.
 */
package com.zenvilio;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReactJsonConverter {

    public static WritableMap toWritableMap(JSONObject jsonObject) {

        WritableMap response = new WritableNativeMap();

        if (jsonObject != null) {

            Iterator iterator = jsonObject.keys();

            if (iterator.hasNext()) {
                while (iterator.hasNext()) {
                    try {
                        // A JSONException on one key is printed and that key is skipped;
                        // conversion continues with the remaining keys.
                        String key = (String) iterator.next();
                        Object value = jsonObject.get(key);

                        // Values of any type not matched below are not copied into the map.
                        if (value == null || value == JSONObject.NULL) {
                            response.putNull(key);
                        } else if (value instanceof Boolean) {
                            response.putBoolean(key, (boolean) value);
                        } else if (value instanceof Integer) {
                            response.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            // Long values are stored as doubles, so values beyond 2^53 lose
                            // precision; for example, 9007199254740993 becomes 9007199254740992.
                            response.putDouble(key, (Long) value);
                        } else if (value instanceof Double) {
                            response.putDouble(key, (Double) value);
                        } else if (value instanceof String) {
                            response.putString(key, (String) value);
                        } else if (value instanceof JSONObject) {
                            // By the rule below, a nested empty object converts to null here.
                            response.putMap(key, ReactJsonConverter.toWritableMap((JSONObject) value));
                        } else if (value instanceof JSONArray) {
                            response.putArray(key, ReactJsonArrayConverter.toWritableArray((JSONArray) value));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return response;
            } else {
                // Reached only for an object that has no keys.
                return null;
            }
        } else {
            return null;
        }
    }
}
