// Stand-in for AgentWeb's WebViewClient: the platform WebViewClient, open for subclassing.
package com.just.agentweb

open class WebViewClient : android.webkit.WebViewClient()
