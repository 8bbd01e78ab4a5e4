/*
 * Hosts a WebView that loads the URL passed in the launching Intent and connects the page to
 * native features. onCreate binds the views, reads the URL, configures WebView settings, clients
 * and the JavaScript interface, and wires the load-fail and camera views, all before the page is
 * requested. A file-chooser request ends in one of several pickers: the camera app, an album, the
 * system chooser or the in-layout video recorder. Every such path that ends here hands a Uri
 * array, possibly empty, to chooserFilePathCallbackMethod, which answers and clears the one
 * pending callback. The internal methods, such as logout, password change and file viewing, can be
 * called by other classes in the module.
 */
package com.talvidor.ktcrmc.activities

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.cjt2325.cameralibrary.JCameraView
import com.cjt2325.cameralibrary.listener.ClickListener
import com.cjt2325.cameralibrary.listener.ErrorListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import com.just.agentweb.AgentWeb
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.ExternalStorageHelper
import com.talvidor.ktcrmc.helpers.FileHelper
import com.talvidor.ktcrmc.helpers.HTTPRequestHelper
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.PhotoHelper
import com.talvidor.ktcrmc.helpers.SharedPreferencesHelper
import com.talvidor.ktcrmc.helpers.parseJSONObject
import com.talvidor.ktcrmc.helpers.parseString
import com.talvidor.ktcrmc.views.WebLoadFailView
import com.talvidor.ktcrmc.views.WebTitleView
import com.talvidor.ktcrmc.widgets.SheetDialog
import com.talvidor.ktcrmc.widgets.WaitingDialog

import java.io.File
import java.util.ArrayList

import org.json.JSONObject

class WebViewActivity : Activity() {
    /** 视图：应用顶部标题 */
    internal var titleView: WebTitleView? = null

    /** 视图：WebView */
    internal var webView: WebView? = null

    private var agentWeb: AgentWeb.PreAgentWeb? = null

    /** 视图：加载进度条 */
    internal var progressBar: ProgressBar? = null

    private var webLayout: LinearLayout? = null

    /** 视图：加载失败时显示的布局 */
    private var loadFailView: WebLoadFailView? = null

    /** 视图：摄像头布局 */
    private var cameraView: JCameraView? = null

    /** 携带参数：要访问的URL */
    private var enterURL: String = ""

    /** 与本地交互对象名称：JS中通过该名称调用本地方法 */
    private val mobileTerminalInterfaceName = "MobileTerminalInterface"

    /** 保存由WebView发起的选择文件操作反馈的文件路径 */
    internal var chooserFilePathCallback: ValueCallback<Array<Uri>>? = null

    /** 保存由WebView发起的选择文件操作拍摄的文件地址 */
    private var photographFilePath: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated before initInjectViews, or every findViewById call would
        // return null and every later null-safe call would do nothing.
        setContentView(R.layout.activity_web_view)

        initInjectViews()

        initEnterData()
        initTitleView()
        initWebView()

        initLoadFailView()
        initCameraView()

        // Loading comes last so the clients and the JavaScript interface are already attached when
        // the first request starts.
        loadWeb()
    }

    private fun initInjectViews() {
        titleView = findViewById(R.id.title_view)
        webView = findViewById(R.id.web_view)
        progressBar = findViewById(R.id.progress_bar)
        loadFailView = findViewById(R.id.load_fail_view)
        cameraView = findViewById(R.id.camera_view)
    }

    /**
     * 初始化界面传入数据
     */
    private fun initEnterData() {
        // A missing extra falls back to an empty string, so enterURL is never null.
        enterURL = intent.getStringExtra(INTENT_EXTRA_ENTER_URL) ?: ""
    }

    /**
     * 初始化顶部导航条
     */
    private fun initTitleView() {
        // The title-bar back button calls super.onBackPressed directly, so it closes the activity
        // even when the WebView has history; the hardware back key steps through history instead.
        titleView?.bindBack(titleViewBackHandler)
    }

    private fun initWebLayout(){
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(webLayout ?: LinearLayout(this), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setWebViewClient(object : com.just.agentweb.WebViewClient() {})
                .createAgentWeb()
                .ready()
    }

    /**
     * 初始化WebView界面
     */
    private fun initWebView() {
        // Overview mode together with a wide viewport scales the page so its layout width fits the
        // screen.
        webView?.settings?.loadWithOverviewMode = true
        webView?.settings?.useWideViewPort = true
        //设置支持缩放
        webView?.settings?.setSupportZoom(true)
        //设置出现缩放工具
        webView?.settings?.builtInZoomControls = true
        //设置不显示放大缩小按钮
        webView?.settings?.displayZoomControls = false
        //设置支持js
        webView?.settings?.javaScriptEnabled = true
        //解决新窗口无法响应javascript
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        //允许加载网络图片
        webView?.settings?.blockNetworkImage = false
        // 定位
        webView?.settings?.setGeolocationEnabled(true)
        // DOM storage lets the page use localStorage and sessionStorage.
        webView?.settings?.domStorageEnabled = true
        //设置缓存方式
        webView?.settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        webView?.settings?.allowFileAccess = true
        webView?.settings?.allowContentAccess = true
        webView?.settings?.allowFileAccessFromFileURLs = false
        webView?.settings?.allowUniversalAccessFromFileURLs = false
        webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView?.webViewClient = object:WebViewClient(){
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url
                // Any URL that starts with "tel", for example "tel:10086", goes to the dialer, and
                // returning true keeps the WebView from navigating to it.
                if(uri?.toString()?.startsWith("tel") == true){
                    telPhone(uri.toString())
                    return true
                }
                return super.shouldOverrideUrlLoading(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // The progress bar is shown and reset to 0 at the start of each navigation.
                progressBar?.visibility = View.VISIBLE
                progressBar?.progress = 0
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures show the fail view, so a broken image or script does
                // not hide the page.
                if (request?.isForMainFrame == true) loadFailView?.visibility = View.VISIBLE
            }
        }

        webView?.webChromeClient = WebChromeClientImpl(this)
        // The page sees this object as the global MobileTerminalInterface, through which its
        // script calls the annotated methods of JsInterfaceImpl.
        webView?.addJavascriptInterface(JsInterfaceImpl(this), mobileTerminalInterfaceName)
    }

    /**
     * 初始化加载失败界面
     */
    private fun initLoadFailView() {
        // On retry, the handler reloads the current page and hides the fail view.
        loadFailView?.bindReload(reloadHandler)
    }

    /**
     * 初始化摄像头视图
     */
    private fun initCameraView() {
        // Recorded videos go to a movies directory from ExternalStorageHelper; if that returns
        // null, a null path is passed on.
        val videoPath = ExternalStorageHelper.createMoviesPath(this, "CameraView")
        cameraView?.setSaveVideoPath(videoPath?.absolutePath)
        cameraView?.setFeatures(258)
        cameraView?.setMediaQuality(1600000)
        // Each error answers the pending chooser with an empty array and hides the camera, so the
        // page is not left waiting.
        cameraView?.setErrorLisenter(object : ErrorListener{
            override fun AudioPermissionError() {
                chooserFilePathCallbackMethod()
                cameraView?.visibility = View.GONE
            }

            override fun onError() {
                chooserFilePathCallbackMethod()
                cameraView?.visibility = View.GONE
            }

        })
        cameraView?.setJCameraLisenter(object : JCameraListener{
            override fun recordSuccess(url: String, firstFrame: Bitmap?) {
                val uri = Uri.fromFile(File(url))
                val value = arrayListOf<Uri>()
                uri?.let { value.add(it) }
                chooserFilePathCallbackMethod(value.toTypedArray())
                cameraView?.visibility = View.GONE
            }

            override fun captureSuccess(bitmap: Bitmap?) {

            }
        })
        // The left button acts as cancel: it returns an empty result and hides the camera.
        cameraView?.setLeftClickListener(object : ClickListener{
            override fun onClick() {
                chooserFilePathCallbackMethod()
                cameraView?.visibility = View.GONE
            }
        })
    }

    override fun onResume() {
        super.onResume()

        // The camera view is resumed and paused together with the activity.
        cameraView?.onResume()
    }

    override fun onPause() {
        super.onPause()

        cameraView?.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each branch calls chooserFilePathCallbackMethod, even on cancel with an empty array,
        // because WebView opens no new file chooser until the pending callback has been answered.
        when(requestCode){
            REQUEST_CODE_ACTION_IMAGE_CAPTURE -> {
                val value = ArrayList<Uri>()
                // The photo path was stored by goCamera; only on RESULT_OK is it compressed and
                // returned, otherwise the array stays empty.
                photographFilePath?.absolutePath?.let {
                    if (resultCode == Activity.RESULT_OK) {
                        val path = FileHelper.compressImage(this, it)
                        val uri = Uri.fromFile(File(path))
                        uri?.let { value.add(it) }
                    }
                }
                chooserFilePathCallbackMethod(value.toTypedArray())
            }
            REQUEST_CODE_ACTION_GET_CONTENT -> {
                val value = ArrayList<Uri>()
                data?.data?.let {
                    if (resultCode == Activity.RESULT_OK) {
                        // On Android Q and later, the picked content Uri is first saved to a local
                        // file and then compressed; if saveImage returns null, compressPath stays
                        // null and no Uri is added.
                        val path = PhotoHelper.saveImage(this, it)
                        var compressPath = path
                        path?.let { compressPath = FileHelper.compressImage(this, it) }
                        val uri = compressPath?.let { Uri.fromFile(File(it)) }
                        uri?.let { value.add(it) }
                    }
                }
                chooserFilePathCallbackMethod(value.toTypedArray())
            }
            REQUEST_CODE_ALBUM_MULTI_SELECT -> {
                val value = ArrayList<Uri>()
                // ImagePicker reports success with its own RESULT_CODE_ITEMS, not RESULT_OK; each
                // selected image is compressed and returned in selection order.
                if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                    val imageList = data?.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS) as? ArrayList<ImageItem>
                    imageList?.forEach {
                        val path = FileHelper.compressImage(this, it.path)
                        val uri = Uri.fromFile(File(path))
                        value.add(uri)
                    }
                }
                chooserFilePathCallbackMethod(value.toTypedArray())
            }
            REQUEST_CODE_ACTION_VIDEO_CAPTURE -> {
                val value = ArrayList<Uri>()
                // A recorded video Uri is passed on as it is, with no copy or compression.
                data?.data?.let {
                    if(resultCode == Activity.RESULT_OK){
                        value.add(it)
                    }
                }
                chooserFilePathCallbackMethod(value.toTypedArray())
            }
            REQUEST_CODE_FILE_CHOOSER -> {
                // parseResult turns the system chooser's result into a Uri array, or null on
                // cancel, which becomes an empty array.
                val result = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                chooserFilePathCallbackMethod(result ?: arrayOf())
            }
        }
    }

    override fun onBackPressed() {
        // When the page has history, back navigates within the WebView; only without history does
        // it leave the activity.
        if(webView?.canGoBack() == true){
            webView?.goBack()
        }else{
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consuming KEYCODE_BACK here while history exists keeps the key from closing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView?.canGoBack() == true) {
            webView?.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * 标题栏处理器：点击返回
     */
    private val titleViewBackHandler = {
        super.onBackPressed()
    }

    /**
     * 进入注册界面
     */
    internal val enterRegisterHandler = {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra(LoginActivity.INTENT_EXTRA_VIEW_STYLE, 1)
        startActivity(intent)
        finish()
    }

    /**
     * 进入登录界面
     */
    internal val enterLoginHandler = {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * 加载失败界面处理器：重新加载
     */
    private val reloadHandler = {
        webView?.reload()
        loadFailView?.visibility = View.GONE
    }

    /**
     * 加载URL处理流程
     */
    private fun loadWeb() {
        webView?.loadUrl(enterURL)
    }

    /**
     * 显示图片选择器
     * @param acceptTypes WebView选择文件窗口传入的文件类型
     */
    internal fun showImageChooser(acceptTypes: Array<String>){
        // An accept type of "image/camera" skips the sheet and opens the camera; otherwise the
        // user picks camera or album, and cancelling answers the chooser with an empty array.
        if(acceptTypes.contains("image/camera")) {
            goCamera()
        }else{
            val dialog = SheetDialog(this)
            dialog.addAction("相机"){
                goCamera()
            }
            dialog.addAction("相册"){
                goAlbumOfMany()
            }
            dialog.bindCancel { chooserFilePathCallbackMethod() }
            dialog.show()
        }
    }

    /**
     * 进入相机拍照
     */
    private fun goCamera(){
        // The path is kept in a field because onActivityResult reads it later; createPhotoPath
        // must return a file here, since !! throws on null.
        photographFilePath = ExternalStorageHelper.createPhotoPath(this)
        val intent = PhotoHelper.goCamera(this, photographFilePath!!)
        if(intent == null){
            chooserFilePathCallbackMethod()
            return
        }
        startActivityForResult(intent, REQUEST_CODE_ACTION_IMAGE_CAPTURE)
    }

    /** 进入相册选择图片 */
    private fun goAlbumOfMany(){
        // If no album intent can be built, the chooser is answered empty right away.
        val intent = PhotoHelper.goAlbumOfMany(this, 3)
        if(intent == null){
            chooserFilePathCallbackMethod()
            return
        }
        // The request code chosen here tells onActivityResult which result format to parse: a
        // content Uri on Q and later, ImagePicker items before it.
        startActivityForResult(intent, if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) REQUEST_CODE_ACTION_GET_CONTENT else REQUEST_CODE_ALBUM_MULTI_SELECT)
    }

    /** 录制视频 */
    internal fun goRecordVideo() {
        // Without record permission, the chooser is answered empty and the camera stays hidden.
        if(!PermissionHelper.checkRecordVideoPermission(this, 0)){
            chooserFilePathCallbackMethod()
            return
        }
        // Showing the camera view starts recording; its listeners deliver the result and hide it
        // again.
        cameraView?.visibility = View.VISIBLE
    }

    internal fun goChooserFile(fileChooserParams: WebChromeClient.FileChooserParams) {
        if(!PermissionHelper.checkReadAndWriteStoragePermission(this, 0)){
            chooserFilePathCallbackMethod()
            return
        }
        // The intent comes from the page's file-chooser parameters, and CATEGORY_OPENABLE limits
        // results to content that can be opened as a stream.
        val intent = fileChooserParams.createIntent()
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, REQUEST_CODE_FILE_CHOOSER)
    }

    /**
     * Clearing the field after answering means each callback gets exactly one value; later calls
     * find null and do nothing, and the default empty array means cancel.
     */
    private fun chooserFilePathCallbackMethod(files: Array<Uri> = arrayOf()){
        chooserFilePathCallback?.onReceiveValue(files)
        chooserFilePathCallback = null
    }

    private fun telPhone(uriString:String){
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call;
        // without permission nothing happens.
        if(PermissionHelper.checkCallPhonePermission(this, 0)){
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse(uriString)
            startActivity(intent)
        }
    }

    companion object {
        /**
         * Extra key the caller uses to pass the URL; the request codes below are distinct so
         * onActivityResult can route each result.
         */
        const val INTENT_EXTRA_ENTER_URL = "ENTER_URL"

        const val REQUEST_CODE_ACTION_IMAGE_CAPTURE = 101

        const val REQUEST_CODE_ACTION_GET_CONTENT = 102

        const val REQUEST_CODE_ALBUM_MULTI_SELECT = 103

        const val REQUEST_CODE_ACTION_VIDEO_CAPTURE = 104

        const val REQUEST_CODE_FILE_CHOOSER = 105
    }

    /**
     * 用户登出
     */
    internal fun logoutJSToLocal(){
        // Clears login state, then opens the login screen and finishes this activity.
        LoginHelper.logout(this)
        enterLoginHandler()
    }

    /**
     * 用户修改密码
     */
    internal fun changePasswordJSToLocal(param:JSONObject){
        // Expects a payload like {"param":{"password":"abc"}}; an empty password is ignored,
        // otherwise the stored login map is updated with it, or a new map is created when none is
        // stored.
        val data = param.parseJSONObject("param")
        val newPassword = data.parseString("password")
        if(newPassword.isNotEmpty()){
            val loginParam = SharedPreferencesHelper.getLoginParam(this)?.toMutableMap() ?: mutableMapOf()
            loginParam["password"] = newPassword
            SharedPreferencesHelper.putLoginParam(this, loginParam)
        }
    }

    /**
     * 查看版本详情
     */
    internal fun versionInfoJSToLocal(){
        // Opens the version details screen on top of this one.
        startActivity(Intent(this, VersionInfoActivity::class.java))
    }

    /**
     * 进入主界面
     */
    internal fun enterMain(){
        // Calls the base back handling directly, leaving the activity regardless of web history.
        super.onBackPressed()
    }

    /**
     * 显示文件
     */
    internal fun viewFile(param:JSONObject){
        val data = param.parseJSONObject("param")
        val fileURL = data.parseString("url")
        if(fileURL.isEmpty()){
            HintHelper.showHint(this, "文件路径错误!")
            return
        }
        val newFileName = fileURL.split("?", "#").first().split("/").last()
        val newFile = ExternalStorageHelper.createDownloadPath(this, newFileName)
        if(newFile == null) {
            HintHelper.showHint(this, "文件创建失败!")
            return
        }
        val waitingDialog = WaitingDialog(this)
        // The waiting dialog is dismissed first in the download callback, whether the download
        // succeeded or failed.
        HTTPRequestHelper.download(fileURL, newFile){
            waitingDialog.dismiss()
            if(it){
                // After a successful download, the file is opened with FileHelper.openOfficeFile,
                // and a hint is shown if that fails.
                if(!FileHelper.openOfficeFile(this@WebViewActivity, newFile)){
                    HintHelper.showHint(this@WebViewActivity, "打开文件失败!")
                }
            }else {
                HintHelper.showHint(this@WebViewActivity, "文件下载失败!")
            }
        }
    }

    /**
     * 向JS传递数据
     */
    private fun normalLocalToJS(param: JSONObject) {
        // The JSONObject's string form is inlined as an object literal, as in
        // webTerminalInterface({"a":1}), and the script's return value is ignored.
        webView?.evaluateJavascript("webTerminalInterface($param)") { }
    }

}
