// Stand-in for the JPush SDK's JPushInterface: keeps init state, debug mode, alias and tags in memory.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    const val ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED"
    const val EXTRA_EXTRA = "cn.jpush.android.EXTRA"

    var isInited = false
    var debugEnabled = false
    var alias: String? = null
    val tags: MutableSet<String> = mutableSetOf()

    fun setDebugMode(debug: Boolean) {
        debugEnabled = debug
    }

    fun init(context: Context) {
        isInited = true
    }

    /**
     * Sets it at once; JPush sets aliases asynchronously, reporting by callback.
     */
    fun setAlias(context: Context, sequence: Int, alias: String) {
        this.alias = alias
    }

    fun deleteAlias(context: Context, sequence: Int) {
        alias = null
    }

    fun setTags(context: Context, sequence: Int, tags: Set<String>) {
        this.tags.clear()
        this.tags.addAll(tags)
    }

    fun cleanTags(context: Context, sequence: Int) {
        tags.clear()
    }

    /** Keeps only non-blank tags made of letters, digits and underscores. */
    fun filterValidTags(tags: Set<String>): Set<String> =
        tags.filter { tag -> tag.isNotBlank() && tag.all { it.isLetterOrDigit() || it == '_' } }.toSet()
}
