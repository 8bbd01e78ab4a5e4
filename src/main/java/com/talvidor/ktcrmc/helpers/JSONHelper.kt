package com.talvidor.ktcrmc.helpers

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each function forwards to the extension function of the same name, so callers can use these
 * without importing the extensions.
 */
object JSONHelper {
    fun parseString(json: JSONObject, path: String) = json.parseString(path)
    fun parseInt(json: JSONObject, path: String) = json.parseInt(path)
    fun parseLong(json: JSONObject, path: String) = json.parseLong(path)
    fun parseDouble(json: JSONObject, path: String) = json.parseDouble(path)
    fun parseBoolean(json: JSONObject, path: String) = json.parseBoolean(path)
    fun parseJSONObject(json: JSONObject, path: String) = json.parseJSONObject(path)
    fun parseJSONArray(json: JSONObject, path: String) = json.parseJSONArray(path)
    fun parseAny(json: JSONObject, path: String) = json.parseAny(path)
    fun putAny(json: JSONObject, path: String, value: Any) = json.putAny(path, value)
    /**
     * Forwards to putAnyOfCrude rather than putAny; both take the same path and value.
     */
    fun putAnyOfCrude(json: JSONObject, path: String, value: Any) = json.putAnyOfCrude(path, value)
    fun toJSONObject(string: String) = string.toJSONObject()
    fun toJSONArray(string: String) = string.toJSONArray()
    fun toJSONArray(list: List<Any>) = list.toJSONArray()
    fun toJSONList(jsonArray: JSONArray) = jsonArray.toJSONList()
    fun clone(json: JSONObject) = json.clone()

}
