/*
 * Hosts a WebView page and turns its navigation, file-chooser requests and edge swipes into native
 * actions. onCreateView inflates the layout, binds the views and the swipe listener, configures
 * the WebView and its clients, then loads the home URL or the customer-service URL depending on
 * isHome. Links with tel, WeChat pay or platformapi startApp schemes are turned into intents
 * instead of being loaded. A page file request is stored in chooserFilePathCallback, a camera,
 * album or file picker is launched, and onActivityResult compresses images and answers the page
 * through chooserFilePathCallbackMethod, which clears the callback so each request is answered
 * once. isHome is read only in initInjectViews and loadWeb, so it must be set before onCreateView
 * runs.
 */
package com.talvidor.ktcrmc.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.core.view.isVisible
import androidx.fragment.app.Fragment

import com.just.agentweb.AgentWeb
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.ExternalStorageHelper
import com.talvidor.ktcrmc.helpers.FileHelper
import com.talvidor.ktcrmc.helpers.PhotoHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.ktcrmc.views.WebTitleView
import com.talvidor.ktcrmc.widgets.SheetDialog

import java.io.File

class HomeFragment : Fragment() {
    private var webLayout: LinearLayout? = null
    var webView: WebView? = null
    private var agentWeb: AgentWeb.PreAgentWeb? = null
    private var photographFilePath: File? = null
    var leftBtn: ImageView? = null
    var rightBtn: ImageView? = null

    var downX: Float = 0f
    var downY: Float = 0f
    var tempX: Float = 0f
    private var progressBar: ProgressBar? = null
    var isHome = true

    /**
     * Handler for the title view's back button; it does nothing when there is no history, so a
     * press on the first page is ignored.
     */
    private val titleViewBackHandler: () -> Unit = bindBack@{
        if (webView?.canGoBack() != true) return@bindBack
        webView?.goBack()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        // Order matters: initInjectViews assigns webView, and initWebView and loadWeb reach it
        // only through safe calls, so running them earlier would silently do nothing.
        initInjectViews(view)
        initWebView()
        loadWeb()
        return view
    }

    private fun initInjectViews(view: View) {
        leftBtn = view.findViewById(R.id.gg_left)
        rightBtn = view.findViewById(R.id.gg_right)
        val titleTextView = view.findViewById<WebTitleView>(R.id.title_text_view)
        val backWebBtn = titleTextView?.findViewById<ImageView>(R.id.back_web_btn)
        // isHome picks the title and whether the back arrow shows; it is read only here at view
        // creation, so changing it later does not update the title.
        if (isHome) {
            titleTextView?.setTitle("官网")
            backWebBtn?.isVisible = true
        } else {
            titleTextView?.setTitle("在线客服")
            backWebBtn?.isVisible = false
        }
        titleTextView?.bindBack(titleViewBackHandler)

        // The screen width in pixels from dm defines the right-edge zone for the forward swipe;
        // activity!! throws if the fragment is not attached.
        val dm = DisplayMetrics()
        (activity!!.getSystemService(Context.WINDOW_SERVICE)
                as WindowManager).defaultDisplay.getMetrics(dm)

        webView = view.findViewById(R.id.web_view)
        // Edge swipe: drag from the left edge goes back, from the right edge goes forward
        webView?.setOnTouchListener(View.OnTouchListener { _, event ->
            webView?.requestDisallowInterceptTouchEvent(true)
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = event.x
                    // tempX holds the last x seen during the gesture; ACTION_UP compares it with
                    // downX to decide whether the swipe was long enough.
                    tempX = downX
                    downY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    val currentX = event.x
                    val currentY = event.y
                    // A back drag must start within 150 px of the left edge and move right by more
                    // than 10 px. Example: down at x=40 and moved to x=90 gives an offset of 50,
                    // so a button at -100..0 is laid out at -50..50.
                    if (currentX - downX > 10 && downX < 150) {
                        val offset = currentX - downX
                        var newLeft = (leftBtn?.left ?: 0) + offset
                        // The clamps keep the indicator from sliding past fully visible: left
                        // never goes above 0 and right never goes above 100.
                        if (newLeft > 0) newLeft = 0f
                        var newRight = offset + (leftBtn?.right ?: 0)
                        if (newRight > 100) newRight = 100f
                        val btnTop = leftBtn?.top
                        val btnBottom = leftBtn?.bottom
                        if (webView?.canGoBack() == true) {
                            // btnTop!! throws if leftBtn is null; the indicator moves only when
                            // there is history to go back to.
                            leftBtn?.layout(newLeft.toInt(), btnTop!!, newRight.toInt(), btnBottom!!)
                        }
                    } else if (downX - currentX > 10 && downX > dm.widthPixels - 150) {
                        val offset = currentX - downX
                        var newLeft = (rightBtn?.left ?: 0) + offset
                        // A negative offset slides the right button left, and the clamps keep left
                        // at or above 0 and right at or above 100. Example: from 100..200 (as
                        // reset on ACTION_UP), an offset of -30 gives 70..170.
                        if (newLeft < 0) newLeft = 0f
                        var newRight = offset + (rightBtn?.right ?: 0)
                        if (newRight < 100) newRight = 100f
                        val btnTop = rightBtn?.top
                        val btnBottom = rightBtn?.bottom
                        if (webView?.canGoForward() == true) {
                            rightBtn?.layout(newLeft.toInt(), btnTop!!, newRight.toInt(), btnBottom!!)
                        }
                    }
                    tempX = currentX
                }
                MotionEvent.ACTION_UP -> {
                    val btnTop = leftBtn?.top
                    val btnBottom = leftBtn?.bottom
                    // On release both indicators snap back, the left one to -100..0 and the right
                    // one to 100..200, and both use leftBtn's top and bottom.
                    leftBtn?.layout(-100, btnTop!!, 0, btnBottom!!)
                    rightBtn?.layout(100, btnTop!!, 200, btnBottom!!)
                    // Navigation needs a drag of more than 50 px, stricter than the 10 px that
                    // moves the indicator. Example: down at 40 and last move at 100 gives 60, so
                    // goBack runs if history allows.
                    if (tempX - downX > 50 && downX < 150) {
                        if (webView?.canGoBack() == true) {
                            webView?.goBack()
                        }
                    }
                    if (downX - tempX > 50
                        && downX > dm.widthPixels - 150
                    ) {
                        if (webView?.canGoForward() == true) {
                            webView?.goForward()
                        }
                    }
                }
            }
            // Returning false lets the WebView handle the touch as well, so scrolling and taps
            // keep working.
            false
        })


        progressBar = view.findViewById(R.id.progress_bar)
    }

    /**
     * Public way for the host to step back in page history; it does nothing on the first page.
     */
    fun goBack() {
        if (webView?.canGoBack() != true) return
        webView?.goBack()
    }

    /**
     * Builds an AgentWeb instance inside webLayout, or inside a new LinearLayout when webLayout is
     * null; its client cancels the load on certificate errors.
     */
    private fun initWebLayout() {
        agentWeb = AgentWeb.with(this)
            .setAgentWebParent(
                webLayout ?: LinearLayout(context),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            )
            .useDefaultIndicator()
            .setWebViewClient(object : com.just.agentweb.WebViewClient() {
                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    handler?.cancel()
                    super.onReceivedSslError(view, handler, error)
                }
            })
            .createAgentWeb()
            .ready()
    }

    private fun initWebView() {
        // These settings apply to the WebView found in initInjectViews; if the layout has no
        // web_view, every call is skipped by the safe calls.
        webView?.settings?.setLoadWithOverviewMode(true)
        webView?.settings?.setUseWideViewPort(true)
        webView?.settings?.setSupportZoom(true)
        webView?.settings?.setBuiltInZoomControls(true)
        webView?.settings?.setDisplayZoomControls(false)
        webView?.settings?.setJavaScriptEnabled(true)
        webView?.settings?.setJavaScriptCanOpenWindowsAutomatically(true)
        webView?.settings?.setBlockNetworkImage(false)
        webView?.settings?.setGeolocationEnabled(true)
        webView?.settings?.setDomStorageEnabled(true)
        // LOAD_NO_CACHE sends every load to the network instead of reading from the cache.
        webView?.settings?.setCacheMode(WebSettings.LOAD_NO_CACHE)

        webView?.settings?.setAllowFileAccess(true)
        webView?.settings?.setAllowContentAccess(true)
        // File and content access for the WebView are on, but pages loaded from file URLs cannot
        // read other files or cross-origin content, and HTTP content on HTTPS pages is blocked.
        webView?.settings?.setAllowFileAccessFromFileURLs(false)
        webView?.settings?.setAllowUniversalAccessFromFileURLs(false)
        webView?.settings?.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW)

        // 支持自动加载图片
        webView?.settings?.setLoadsImagesAutomatically(true)
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url

                if (uri != null) {
                    // tel links go to telPhone and are consumed; returning true keeps the WebView
                    // from trying to load them.
                    if (uri.toString().startsWith("tel")) {
                        telPhone(uri.toString())
                        return true
                    }
                }
                // uri is not null-checked here, so a null request becomes the string "null",
                // matches no prefix and falls through to super. WeChat pay links open in another
                // app via ACTION_VIEW; if no app handles them, the exception is swallowed and the
                // link is still consumed.
                if (uri.toString().startsWith("weixin://wap/pay?")) {
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = uri
                    try {
                        this@HomeFragment.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // 未安装对应应用
                    }
                    return true
                }
                if (parseScheme(uri.toString())) {
                    try {
                        // URI_INTENT_SCHEME parses intent-style URIs. Adding CATEGORY_BROWSABLE
                        // and clearing the component and selector means only activities that
                        // accept browsable links are targeted, not a component named in the link.
                        val intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        intent.component = null
                        intent.selector = null
                        this@HomeFragment.startActivity(intent)
                    } catch (e: Exception) {
                        // 链接格式错误或未安装对应应用
                    }
                    return true
                }
                // Any other URL gets the default handling, so the WebView loads it itself.
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar is reset on every page start and hidden by onProgressChanged
                // once progress reaches 100.
                progressBar?.visibility = View.VISIBLE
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
                // Certificate errors cancel the load, so the page is not shown.
                handler?.cancel()
                super.onReceivedSslError(view, handler, error)
            }
        }
        webView?.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar?.progress = newProgress
                if (newProgress >= 100) progressBar?.visibility = View.GONE
                super.onProgressChanged(view, newProgress)
            }

            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                           fileChooserParams: FileChooserParams): Boolean {
                chooserFilePathCallback = filePathCallback
                val acceptTypes = fileChooserParams.acceptTypes
                if (acceptTypes.any { it.contains("image") }) showImageChooser(acceptTypes) else goChooserFile(fileChooserParams)
                return true
            }
        }
    }

    /**
     * Returns true when the URL names platformapi startApp in either case. Example:
     * ".../platformapi/startApp?x" matches the first test on any version, while
     * "platformapi?action=startapp" matches only on SDKs above M (23).
     */
    fun parseScheme(url: String): Boolean {
        return if (url.contains("platformapi/startApp") || url.contains("platformapi/startapp"))
            true else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            url.contains("platformapi") && (url.contains("startApp") || url.contains("startapp"))
        } else false
    }

    /**
     * Each branch turns its picker result into a Uri array, which is empty when the user cancels,
     * and passes it to chooserFilePathCallbackMethod, so the page's pending callback is answered
     * for all four request codes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                val files  = arrayListOf<Uri>()
                val path = photographFilePath?.absolutePath
                // The camera app wrote the photo to photographFilePath; the photo is compressed
                // and the file Uri of the compressed copy is returned.
                if (resultCode == Activity.RESULT_OK && path != null) {
                    val compressImgPath = FileHelper.compressImage(requireContext(), path)
                    val result = Uri.fromFile(File(compressImgPath))
                    files.add(result)
                }
                chooserFilePathCallbackMethod(files.toTypedArray())
            }
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                val files  = arrayListOf<Uri>()
                val uri = data?.data
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    // On Q and later the album returns a content Uri, which is first saved to a
                    // file path; a null path at either step leaves the list empty.
                    val imgPath = PhotoHelper.saveImage(requireContext(),uri)
                    val compressImgPath = if (imgPath != null) FileHelper.compressImage(requireContext(),imgPath) else null
                    compressImgPath?.let { files.add(Uri.fromFile(File(it))) }
                }
                chooserFilePathCallbackMethod(files.toTypedArray())
            }
            REQUEST_CODE_ALBUM_MULTI_SELECT -> {
                val files = ArrayList<Uri>()
                // ImagePicker signals success with its own RESULT_CODE_ITEMS rather than
                // RESULT_OK; each item is cast to ImageItem and compressed.
                if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                    val items = data?.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS)
                    if (items is ArrayList<*>) {
                        items.forEach {
                            val item = it as ImageItem
                            val compressImgPath =
                                FileHelper.compressImage(requireContext(), item.path)

                            val result = Uri.fromFile(File(compressImgPath))
                            files.add(result)
                        }
                    }
                }
                chooserFilePathCallbackMethod(files.toTypedArray())
            }
            REQUEST_CODE_FILE_CHOOSER -> {
                // parseResult gives null on cancel or missing data, which is mapped to an empty
                // array.
                val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                chooserFilePathCallbackMethod(result ?: arrayOf())
            }
        }
    }

    private fun loadWeb() {
        // isHome chooses between the fixed home page and URLHelper.ktCustomerService.
        webView?.loadUrl(if (isHome) "http://m.clinic.example/" else URLHelper.ktCustomerService)

    }

    internal fun showImageChooser(acceptTypes: Array<String>) {
        // An accept type of exactly "image/camera" skips the sheet and opens the camera directly.
        if (acceptTypes.contains("image/camera")) {
            goCamera()
            return
        }

        val sheetDialog = SheetDialog(requireContext()).apply {
            addAction("相机") {
                goCamera()
            }
            addAction("相册") {
                goAlbumOfMany()
            }
            // Cancelling the sheet answers the callback with an empty array, so the page can ask
            // again.
            bindCancel {
                chooserFilePathCallbackMethod()
            }
        }
        sheetDialog.show()
    }


    private fun goCamera() {
        // The path is stored in photographFilePath so onActivityResult can find the photo; if no
        // camera intent is returned, the callback is answered with an empty array.
        val file = ExternalStorageHelper.createPhotoPath(requireContext())
        photographFilePath = file
        val intent = PhotoHelper.goCamera(requireActivity(), file)
        if (intent == null) {
            chooserFilePathCallbackMethod()
            return
        }
        startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
    }

    private fun goAlbumOfMany() {
        // The request code depends on the SDK: on Q and later the result is handled as one content
        // Uri, and on earlier versions as an ImagePicker item list.
        val intent = PhotoHelper.goAlbumOfMany(requireActivity(), 3)
        if (intent == null) {
            chooserFilePathCallbackMethod()
            return
        }
        startActivityForResult(
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                REQUEST_CODE_ACTION_GET_CONTENT
            } else {
                REQUEST_CODE_ALBUM_MULTI_SELECT
            }
        )
    }

    internal fun goChooserFile(fileChooserParams: WebChromeClient.FileChooserParams) {
        // Without storage permission the request is answered with an empty array at once.
        if (!PermissionHelper.checkReadAndWriteStoragePermission(
                requireActivity(), 0
            )){
            chooserFilePathCallbackMethod()
            return
        }

        // createIntent builds the picker from the page's accept types, and CATEGORY_OPENABLE
        // limits the results to files that can be opened as streams.
        val intent = fileChooserParams.createIntent()
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER)
    }

    private var chooserFilePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Delivers the files once and then clears the reference, so later calls do nothing until
     * onShowFileChooser stores a new callback.
     */
    private fun chooserFilePathCallbackMethod(files: Array<Uri> = arrayOf()) {
        chooserFilePathCallback?.onReceiveValue(files)
        chooserFilePathCallback = null
    }

    private fun telPhone(tel: String) {
        // Opens the dialer only when checkCallPhonePermission returns true; otherwise the tel link
        // is dropped.
        if (PermissionHelper.checkCallPhonePermission(requireActivity(), 0)) {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(tel)
            startActivity(intent)
        }

    }

    /**
     * Request codes that onActivityResult uses to route results; each must be distinct.
     */
    companion object {
        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 101
        const val REQUEST_CODE_ACTION_GET_CONTENT = 102
        const val REQUEST_CODE_ALBUM_MULTI_SELECT = 103
        const val REQUEST_CODE_FILE_CHOOSER = 105
    }
}
