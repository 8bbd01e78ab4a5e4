/*
 * Turns JSON messages from page JavaScript into WebViewActivity actions. The string is parsed on
 * the thread that calls the bridge. Dispatch then runs on the UI thread, where the page's current
 * URL is checked against the app server address. Only after that does the "type" field choose the
 * activity method, which gets the whole parsed object when it needs parameters.
 */
package com.talvidor.ktcrmc.activities

import android.webkit.JavascriptInterface
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.ktcrmc.helpers.parseString
import com.talvidor.ktcrmc.helpers.toJSONObject
import com.talvidor.ktcrmc.interfaces.JSToLocalInterface

/**
 * JS调用本地：param 为 {"type": …, "param": {…}}
 */
class JsInterfaceImpl(private val activity: WebViewActivity) : JSToLocalInterface {

    @JavascriptInterface
    override fun normalJSToLocal(param: String) {
        // Parsing before posting means the UI-thread closure captures a ready JSON object rather
        // than the raw string.
        val json = param.toJSONObject()
        // WebView methods such as url must be read on the UI thread, so the origin check runs
        // there along with the dispatch.
        activity.runOnUiThread {
            // 仅本应用服务器的页面可调用本地方法
            if (activity.webView?.url?.startsWith(URLHelper.ktServerAddress) != true) return@runOnUiThread
            // A missing or unknown type matches no branch, so the message is dropped silently.
            when (json.parseString("type")) {
                "logout" -> activity.logoutJSToLocal()
                "changePassword" -> activity.changePasswordJSToLocal(json)
                "versionInfo" -> activity.versionInfoJSToLocal()
                "enterMain" -> activity.enterMain()
                "viewFile" -> activity.viewFile(json)
                "login" -> activity.enterLoginHandler()
                "register" -> activity.enterRegisterHandler()
            }
        }
    }
}
