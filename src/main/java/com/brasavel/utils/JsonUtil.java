/*
 * Converts between JSON text and Java objects through one shared Gson. It bridges into org.json
 * types by serialising first and then re-parsing. The toBean and json2Object readers log the
 * failing input and return null, while the org.json bridges throw JSONException instead.
 */
package com.brasavel.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * 基于 Gson 的 JSON 转换；解析失败返回 null，不抛异常。
 */
public class JsonUtil {

    /**
     * Gson is thread-safe, so one instance serves all static calls.
     */
    private static final Gson gson = new Gson();

    public static Object toBean(String json, Type type) {
        try {
            return gson.fromJson(json, type);
        } catch (Exception e) {
            FileLogger.e("JsonUtil.toBean:" + json, e);
            return null;
        }
    }

    public static <T> T toBean(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            FileLogger.e("JsonUtil.toBean:" + json, e);
            return null;
        }
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * 对象或 Map 转为 JSONObject。
     */
    public static JSONObject fromObject(Object obj) throws JSONException {
        // Throws JSONException when obj serialises to something other than a JSON object, such as
        // a list.
        return new JSONObject(gson.toJson(obj));
    }

    /**
     * List 或数组转为 JSONArray。
     */
    public static JSONArray objectToArray(Object list) throws JSONException {
        // Throws JSONException when the argument serialises to something other than a JSON array.
        return new JSONArray(gson.toJson(list));
    }

    public static Map<String, Object> json2Object(String json) {
        try {
            // For Map<String, Object>, Gson reads every JSON number as Double, so {"n":1} yields
            // 1.0.
            return gson.fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
        } catch (Exception e) {
            FileLogger.e("JsonUtil.json2Object:" + json, e);
            return null;
        }
    }
}
