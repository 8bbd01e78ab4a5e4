// Stand-in for AgentWeb: the builder chain puts a plain android.webkit.WebView, with the given
// WebViewClient and LayoutParams, into the given parent.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

object AgentWeb {

    fun with(activity: Activity) = Builder()

    fun with(fragment: Fragment) = Builder()

    class Builder {
        private lateinit var parent: ViewGroup
        private lateinit var params: ViewGroup.LayoutParams
        private var client: WebViewClient? = null

        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams): Builder {
            this.parent = parent
            this.params = params
            return this
        }

        // Adds no progress indicator in this stub, unlike AgentWeb, which shows a default progress
        // bar.
        fun useDefaultIndicator() = this

        fun setWebViewClient(client: WebViewClient): Builder {
            this.client = client
            return this
        }

        fun createAgentWeb(): PreAgentWeb {
            val webView = WebView(parent.context)
            client?.let { webView.webViewClient = it }
            parent.addView(webView, params)
            return PreAgentWeb()
        }
    }

    class PreAgentWeb {
        fun ready() = this
    }
}
