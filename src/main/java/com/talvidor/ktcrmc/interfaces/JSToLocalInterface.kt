package com.talvidor.ktcrmc.interfaces

import android.webkit.JavascriptInterface

/**
 *  JS交互接口
 */
interface JSToLocalInterface {

    /**
     * JS与本地交互接口
     */
    @JavascriptInterface
    fun normalJSToLocal(param: String)
}
