/*
 * Feeds WebView loading progress, page titles and file-chooser requests into WebViewActivity's
 * progress bar, title view and picker methods. For a chooser request, the page's callback is
 * stored on the activity before any picker opens, so whichever picker runs can answer the page
 * later.
 */
package com.talvidor.ktcrmc.activities

import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * WebViewActivity 的进度、标题和选择文件处理
 */
class WebChromeClientImpl(private val activity: WebViewActivity) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.progressBar?.progress = newProgress
        // The bar is only hidden here; once progress reaches 100 it stays gone until something
        // else makes it visible again.
        if (newProgress >= 100) activity.progressBar?.visibility = View.GONE
        super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is shown as an empty string rather than leaving the old title in place.
        activity.titleView?.setTitle(title ?: "")
    }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                   fileChooserParams: FileChooserParams): Boolean {
        activity.chooserFilePathCallback = filePathCallback
        val acceptTypes = fileChooserParams.acceptTypes
        when {
            acceptTypes.any { it.contains("image") } -> activity.showImageChooser(acceptTypes)
            acceptTypes.any { it.contains("video") } -> activity.goRecordVideo()
            else -> activity.goChooserFile(fileChooserParams)
        }
        // Returning true tells the WebView the stored callback will be answered, so it must be
        // invoked even when the user cancels.
        return true
    }
}
