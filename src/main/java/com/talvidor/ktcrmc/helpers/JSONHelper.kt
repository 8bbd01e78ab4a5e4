/*
 * Reads and writes org.json values through dotted paths such as "a.b.c", where each segment except
 * the last names a nested object. Every typed reader goes through parseOpt, which walks the path
 * and then calls the opt getter for the wanted type. The public readers turn absent values into
 * defaults such as "", 0, false or an empty container instead of throwing. Writes go through
 * putOptAny, which creates or replaces the objects along the path.
 */
package com.talvidor.ktcrmc.helpers

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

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
    fun putAnyOfCrude(json: JSONObject, path: String, value: Any) = json.putAnyOfCrude(path, value)
    fun toJSONObject(string: String) = string.toJSONObject()
    fun toJSONArray(string: String) = string.toJSONArray()
    fun toJSONArray(list: List<Any>) = list.toJSONArray()
    fun toJSONList(jsonArray: JSONArray) = jsonArray.toJSONList()
    fun clone(json: JSONObject) = json.clone()

}

/*****************
 * extensions
 *****************/
// parse
fun JSONObject.parseString(path: String): String = (parseOpt(path, ParseType.STRING) ?: "").toString()
    .let { if (it == "null") "" else it }

/**
 * Gives null when a parent on the path is missing, or when the value is JSON null or the text
 * "null". A missing last key gives "" because optString falls back to it: for {"a":{}}, path "a.b"
 * gives "" but "x.b" gives null.
 */
fun JSONObject.parseOptString(path: String): String? { return (parseOpt(path, ParseType.STRING)
    ?: return null).toString().let { if (it == "null") null else it } }

fun JSONObject.parseInt(path: String): Int = parseOpt(path, ParseType.INT).let { it as? Int ?: 0 }
fun JSONObject.parseLong(path: String): Long = parseOpt(path, ParseType.LONG).let { it as? Long ?: 0L }
/**
 * optDouble yields NaN for a missing or non-numeric value. The comparison is on a boxed value, so
 * NaN equals NaN here and maps to 0.0.
 */
fun JSONObject.parseDouble(path: String): Double = parseOpt(path, ParseType.DOUBLE)
    .let { if (it == Double.NaN) 0.0 else it as? Double ?: 0.0 }

fun JSONObject.parseOptDouble(path: String): Double? = parseOpt(path, ParseType.DOUBLE)
    .let { if (it == Double.NaN) null else it as? Double }

fun JSONObject.parseBoolean(path: String): Boolean = parseOpt(path, ParseType.BOOLEAN).let { it as? Boolean ?: false }

fun JSONObject.parseJSONObject(path: String): JSONObject = parseOpt(path, ParseType.JSON_OBJECT)
    .let { it as? JSONObject ?: JSONObject() }

fun JSONObject.parseJSONArray(path: String): JSONArray = parseOpt(path, ParseType.JSON_ARRAY)
    .let { it as? JSONArray ?: JSONArray() }

/**
 * A missing value and JSON null, which prints as "null", both become "".
 */
fun JSONObject.parseAny(path: String): Any? = (parseOpt(path, ParseType.ANY) ?: "").let {
    if (it.toString() == "null") "" else it
}

fun JSONObject.parseOptAny(path: String): Any? { return (parseOpt(path, ParseType.ANY)
    ?: return null).let { if (it.toString() == "null") null else it } }

// put
fun JSONObject.putAny(path: String, value: Any) = putOptAny(path, value)
/**
 * Stores the value under the key as written, without splitting on dots. A JSONException, such as
 * one from a non-finite double, is only printed.
 */
fun JSONObject.putAnyOfCrude(path: String, value: Any?) {
    try {
        putOpt(path, value)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
}

// add all
fun JSONObject.addAll(json: JSONObject) {
    // Copies top-level entries shallowly and overwrites existing keys. JSON null entries are still
    // copied, because opt returns null only for absent keys.
    json.keys().forEach { key ->
        val value = json.opt(key) ?: return@forEach
        putAnyOfCrude(key, value)
    }
}

// to map
fun JSONObject.toMap() = mutableMapOf<String, Any>().also { ret ->
    keys().forEach { key -> ret[key] = opt(key) ?: return@forEach }
}

// to map of String value
fun JSONObject.toMapOfStringValue() = mutableMapOf<String, String>().also { ret ->
    keys().forEach { key -> ret[key] = optString(key) ?: return@forEach }
}

// to map of Int value
fun JSONObject.toMapOfIntValue() = mutableMapOf<String, Int>().also { ret ->
    keys().forEach { key -> ret[key] = optInt(key) }
}

// new
fun String.toJSONObject(): JSONObject = try {
    // Malformed text gives an empty object, so callers cannot tell it apart from "{}".
    JSONObject(this)
} catch (e: JSONException) {
    JSONObject()
}

fun String.toJSONArray(): JSONArray = try {
    JSONArray(this)
} catch (e: JSONException) {
    JSONArray()
}

// to List
fun JSONArray.toJSONList() = mutableListOf<JSONObject>().also { ret ->
    for (i in 0 until length()) {
        // Elements that are not objects are skipped, so list positions can differ from array
        // indexes.
        ret.add(optJSONObject(i) ?: continue)
    }
}

fun JSONArray.toJSONArrayList() = mutableListOf<JSONArray>().also { ret ->
    for (i in 0 until length()) {
        ret.add(optJSONArray(i) ?: continue)
    }
}

fun JSONArray.toStringList() = mutableListOf<String>().also { ret ->
    for (i in 0 until length()) {
        ret.add(optString(i) ?: continue)
    }
}

fun JSONArray.toDoubleList() = mutableListOf<Double>().also { ret ->
    for (i in 0 until length()) {
        ret.add(optDouble(i).let { if (it.isNaN()) continue else it })
    }
}

// from List
fun List<Any?>.toJSONArray() = JSONArray().also { ret ->
    forEach { ret.put(it) }
}

// from Map
fun Map<String, Any?>.toJSONObject() = JSONObject().also { ret ->
    forEach { ret.putAnyOfCrude(it.key, it.value) }
}

// clone JSONObject
fun JSONObject.clone(): JSONObject = toString().toJSONObject()

/*****************
 * inner
 *****************/
private fun JSONObject.parseOpt(path: String, type: ParseType): Any? {
    // For "a.b.c", parent moves to a and then to a.b, and on the last segment the typed opt of c
    // is returned. A missing or non-object parent ends the walk with null.
    val keys: List<String> = path.split(".")
    var parent = this
    keys.forEachIndexed { index, key ->
        if (index == keys.size - 1) {
            return@parseOpt when (type) {
                ParseType.STRING -> parent.optString(key)
                ParseType.BOOLEAN -> parent.optBoolean(key)
                ParseType.JSON_OBJECT -> parent.optJSONObject(key)
                ParseType.JSON_ARRAY -> parent.optJSONArray(key)
                ParseType.ANY -> parent.opt(key)
                ParseType.INT -> parent.optInt(key)
                ParseType.DOUBLE -> parent.optDouble(key)
                ParseType.LONG -> parent.optLong(key)
            }
        }
        parent = parent.optJSONObject(key) ?: return null
    }
    return null
}

/**
 * For "a.b" and 5 on {}, the path splits in two and subPath becomes "b". A detached empty object
 * then gets b = 5 and is stored as a, giving {"a":{"b":5}}.
 */
private fun JSONObject.putOptAny(path: String, value: Any?) {
    with(path.split(".")) {
        if (size == 1) {
            try {
                with(this@putOptAny) {
                    putOpt(path, value)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            var subPath = ""
            forEachIndexed { index, s ->
                if (index == 0) return@forEachIndexed
                if (subPath.isNotEmpty()) subPath += "."
                subPath += s
            }
            // An existing object at this segment is reused and changed in place. A missing or
            // non-object value is replaced by a new object, which joins the tree only through the
            // putOpt below.
            val jsonObject = parseJSONObject(this[0])
            jsonObject.putOptAny(subPath, value)
            try {
                this@putOptAny.putOpt(this[0], jsonObject)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
