/*
 * An activity that hosts a WebView, loads one fixed portal page and hands certain app links to
 * other apps. initWebView sets the WebView up with JavaScript, DOM storage and zoom enabled, no
 * caching, no file access and mixed content blocked. It then installs a client that decides per
 * URL whether the WebView or an external intent handles navigation. It also installs a chrome
 * client that drives the progress bar. The back key walks the page history before it closes the
 * activity.
 */
package com.talvidor.ktcrmc.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.talvidor.ktcrmc.R

class GGWebView : AppCompatActivity() {
    private var progressBar: ProgressBar? = null;
    private var webView: WebView? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_g_g_web_view)

        webView = findViewById(R.id.web_view)
        progressBar = findViewById(R.id.progress_bar)
        initWebView()
        // The load comes after initWebView so that the settings and both clients already apply to
        // the first page.
        webView?.loadUrl("http://m.clinic-portal.example/")

    }

    private fun initWebView() {

        webView?.settings?.setLoadWithOverviewMode(true)
        webView?.settings?.setUseWideViewPort(true)
        webView?.settings?.setSupportZoom(true) // 设置可以支持缩放
        webView?.settings?.setBuiltInZoomControls(true) // 设置出现缩放工具
        webView?.settings?.setDisplayZoomControls(false)  // 隐藏原生的缩放控件
        webView?.settings?.setJavaScriptEnabled(true)  // 支持JavaScript
        webView?.settings?.setJavaScriptCanOpenWindowsAutomatically(true);
        webView?.settings?.setBlockNetworkImage(false);
        webView?.settings?.setGeolocationEnabled(true);
        webView?.settings?.setDomStorageEnabled(true)
        // Every load is fetched from the network, and the cache is ignored.
        webView?.settings?.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webView?.settings?.setAllowFileAccess(false)
        webView?.settings?.setAllowContentAccess(true)
        webView?.settings?.setAllowFileAccessFromFileURLs(false)
        webView?.settings?.setAllowUniversalAccessFromFileURLs(false)
        // HTTP subresources on an HTTPS page are refused.
        webView?.settings?.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        webView?.settings?.setLoadsImagesAutomatically(true)

        webView?.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url
                // Tel links are consumed by returning true, so the WebView does not try to load
                // them and nothing else is started.
                if (url?.toString()?.startsWith("tel") == true) {
                    return true
                }

                // When the request is null, url.toString() gives "null", which matches no prefix
                // and falls through to the default handling.
                if (url.toString().startsWith("weixin://wap/pay?")) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = url
                    // If no app handles the pay link, the exception is swallowed but the link is
                    // still consumed, so the WebView never tries to load an unknown scheme.
                    try {
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // 未安装对应应用
                    }
                    return true
                } else if (parseScheme(url.toString())) {
                    try {
                        // URI_INTENT_SCHEME also parses intent: URIs. Adding BROWSABLE and
                        // clearing the component and selector limits the intent to activities that
                        // accept browsable links, whatever explicit target the URL names.
                        val intent = Intent.parseUri(url.toString(), Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.component = null;
                        intent.selector = null;
                        startActivity(intent)
                    } catch (e: Exception) {
                        // 链接格式错误或未安装对应应用
                    }
                    return true
                }
                // Any other URL returns the default, false, so the WebView loads it itself.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar?.visibility = View.VISIBLE
                // Resetting to zero on each page start keeps the bar from showing the previous
                // page's progress.
                progressBar?.progress = 0
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // The default handling cancels the load when the certificate fails.
                super.onReceivedSslError(view, handler, error)
            }
        })

        webView?.setWebChromeClient(object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                view?.title
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                progressBar?.progress = newProgress
                if (newProgress == 100) {
                    // The half-second delay leaves the full bar visible briefly before it is
                    // hidden. The Handler posts to the main thread's looper, which is the thread
                    // this callback runs on.
                    Handler().postDelayed({
                        progressBar?.visibility = View.GONE;
                    }, 500);
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                var acceptTypes = fileChooserParams?.getAcceptTypes();
                if (acceptTypes != null && acceptTypes.contains("image/*")) {
                } else if (acceptTypes != null && acceptTypes.contains("video/*")) {
                }
                return true;
            }
        })
    }

    override fun onBackPressed() {
        // Back first pops the WebView history, and only on the first page does it fall through and
        // close the activity.
        if (webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            super.onBackPressed()
        }
    }

    fun parseScheme(url: String): Boolean {
        return url.contains("platformapi/startApp") || url.contains("platformapi/startapp") || (android.os.Build.VERSION.SDK_INT > 23 && url.contains(
            "platformapi"
        ) &&
                (url.contains("startApp") || url.contains("startapp")))
    }


}
