/*
 * Stores the app's settings in one private SharedPreferences file named "crmvSPFile", behind a
 * typed put and get pair for each setting. Lists and maps are written as JSON text and turned back
 * into collections by extension functions when read. String-based getters return null both when
 * the key was never written and when the stored text, or the collection parsed from it, is empty.
 * Boolean getters return false when the key is absent. Every public method goes through the four
 * private helpers at the bottom, so all entries share one file.
 */
package com.talvidor.ktcrmc.helpers

import android.content.Context

import org.json.JSONObject

object SharedPreferencesHelper {

    /**
     * Each constant is the key for one entry in the shared file; a setting's put and get must use
     * the same constant.
     */
    private const val serviceAddressKey = "serviceAddressKey"

    private const val historyServerKey = "historyServerKey"

    private const val loginParamKey = "loginParamKey"

    private const val experienceLoginParamKey = "experienceLoginParamKey"

    private const val moduleVersionKey = "moduleVersionKey"

    private const val languageNameKey = "languageNameKey"

    private const val openWorkMenuKey = "openWorkMenuKey"

    private const val keep360ViewKey = "keep360ViewKey"

    private const val keepFormViewKey = "keepFormViewKey"

    private const val forceNoticeKey = "forceNoticeKey"

    private const val localAttendanceInfoKey = "localAttendanceInfoKey"

    fun putServiceAddress(context: Context, value: String) {
        putString(context, serviceAddressKey, value)
    }

    /**
     * An empty stored address is reported as null, the same as one never written, so callers need
     * only a null check.
     */
    fun getServiceAddress(context: Context): String? =
        getString(context, serviceAddressKey)?.let { if (it.isEmpty()) null else it }

    fun putHistoryServer(context: Context, value: List<String>) {
        putString(context, historyServerKey, value.toJSONArray().toString())
    }

    /**
     * Written as JSON array text. An empty list is written as "[]" but read back as null.
     */
    fun getHistoryServer(context: Context): List<String>? =
        getString(context, historyServerKey)?.let {
            it.toJSONArray().toStringList().let { if (it.isEmpty()) null else it }
        }

    fun putLoginParam(context: Context, value: Map<String, Any>) {
        putString(context, loginParamKey, value.toJSONObject().toString())
    }

    fun getLoginParam(context: Context): Map<String, Any>? =
        getString(context, loginParamKey)?.let {
            it.toJSONObject().toMap().let { if (it.isEmpty()) null else it }
        }

    fun putExperienceLoginParam(context: Context, value: Map<String, Any>) {
        putString(context, experienceLoginParamKey, value.toJSONObject().toString())
    }

    fun getExperienceLoginParam(context: Context): Map<String, Any>? =
            getString(context, experienceLoginParamKey)?.let {
                it.toJSONObject().toMap().let { if (it.isEmpty()) null else it }
            }

    fun putModuleVersion(context: Context, value: Map<String, Any>) {
        putString(context, moduleVersionKey, value.toJSONObject().toString())
    }

    /**
     * The value is written from Map<String, Any> but read back through toMapOfIntValue as
     * Map<String, Int>, so the two types differ.
     */
    fun getModuleVersion(context: Context): Map<String, Int>? =
        getString(context, moduleVersionKey)?.let {
            it.toJSONObject().toMapOfIntValue().let { if (it.isEmpty()) null else it }
        }

    fun putLanguageName(context: Context, value: String) {
        putString(context, languageNameKey, value)
    }

    fun getLanguageName(context: Context): String? =
            getString(context, languageNameKey)?.let { if (it.isEmpty()) null else it }

    fun putOpenWorkMenu(context: Context, value: Boolean) {
        putBoolean(context, openWorkMenuKey, value)
    }

    /**
     * An absent key reads as false, so "never set" and "set to false" look the same to callers.
     */
    fun getOpenWorkMenu(context: Context): Boolean =
        getBoolean(context, openWorkMenuKey) ?: false

    fun putKeep360View(context: Context, value: Boolean) {
        putBoolean(context, keep360ViewKey, value)
    }

    fun getKeep360View(context: Context): Boolean =
            getBoolean(context, keep360ViewKey) ?: false

    fun putKeepFormView(context: Context, value: Boolean) {
        putBoolean(context, keepFormViewKey, value)
    }

    fun getKeepFormView(context: Context): Boolean =
            getBoolean(context, keepFormViewKey) ?: false

    fun putForceNotice(context: Context, value: Boolean) {
        putBoolean(context, forceNoticeKey, value)
    }

    fun getForceNotice(context: Context): Boolean =
            getBoolean(context, forceNoticeKey) ?: false

    fun putLocalAttendanceInfo(context: Context, value: JSONObject) {
        putString(context, localAttendanceInfoKey, value.toString())
    }

    /**
     * An empty string is turned into null before parsing, so toJSONObject never sees "".
     */
    fun getLocalAttendanceInfo(context: Context): JSONObject? =
            getString(context, localAttendanceInfoKey)?.let { if (it.isEmpty()) null else it.toJSONObject() }

    /**
     * The key comes from the caller and shares the file with the fixed keys above. A null or
     * key-less object is stored as "" instead of being removed. For example, JSONObject() is
     * written as "", and the get below then returns null.
     */
    fun putTempSaveFormValues(context: Context, key: String, value: JSONObject?) {
        putString(context, key, value?.let { if (it.keys().hasNext()) it.toString() else "" } ?: "")
    }

    /**
     * Two filters give null: an empty stored string, and an object with no keys after parsing.
     */
    fun getTempSaveFormValues(context: Context, key: String): JSONObject? =
            getString(context, key)?.let { if (it.isEmpty()) null else it.toJSONObject().let { if (it.keys().hasNext()) it else null} }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * get right after a put already sees the new value.
     */
    private fun putString(context: Context, key: String, value: String) {
        context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE).edit().run {
            putString(key, value)
            apply()
        }
    }

    private fun getString(context: Context, key: String): String? =
        context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE).let {
            // contains() tells a missing key (null) apart from a stored value; the "" default is
            // never used when the key exists.
            if (it.contains(key)) it.getString(key, "") else null
        }

    private fun putBoolean(context: Context, key: String, value: Boolean) {
        context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE).edit().run {
            putBoolean(key, value)
            apply()
        }
    }

    private fun getBoolean(context: Context, key: String): Boolean? =
        context.getSharedPreferences("crmvSPFile", Context.MODE_PRIVATE).let {
            // Returns null for a missing key so the public getters can choose their own default.
            if (it.contains(key)) it.getBoolean(key, false) else null
        }

}
