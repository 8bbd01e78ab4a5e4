/*
 * Tests WebViewActivity and GGWebView by calling their installed WebViewClient and WebChromeClient
 * callbacks through Robolectric's WebView shadow. Each test then checks the views, the started
 * intents and the values handed to file chooser callbacks. The top-level openWeb, grant and kids
 * helpers are shared with other test files; req fakes WebResourceRequest and choose drives the
 * file chooser.
 */
package com.talvidor.ktcrmc

import android.Manifest.permission.*
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.*
import android.webkit.*
import android.widget.*
import com.talvidor.ktcrmc.activities.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy

/**
 * The page address travels in the ENTER_URL extra, the same extra the other tests read from
 * started intents.
 */
fun openWeb(url: String = "http://127.0.0.1/p"): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).putExtra("ENTER_URL", url)).setup().get()

fun grant(vararg p: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*p)

// FileProvider keeps its roots across tests while Robolectric gives each test new directories
fun ViewGroup.kids() = (0 until childCount).map { getChildAt(it) }

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    @After fun tearDown() = settle()

    @Before fun setUp() = useStubServer()

    private val Activity.web get() = findViewById<WebView>(R.id.web_view)
    /**
     * A dynamic proxy answers getUrl with the parsed Uri and every other method with mainFrame, so
     * it suits callers that read getUrl and boolean methods such as isForMainFrame.
     */
    private fun req(url: String, mainFrame: Boolean = true) = WebResourceRequest::class.java.let { c ->
        c.cast(Proxy.newProxyInstance(c.classLoader, arrayOf(c)) { _, m, _ -> if (m.name == "getUrl") Uri.parse(url) else mainFrame }) }
    /**
     * Returns whether the page's WebViewClient takes over loading the URL.
     */
    private fun WebView.opens(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, req(url))
    /**
     * Each delivery to the chooser callback is appended as one list, so the result shows both how
     * often and what the page received; an empty inner list is a delivery with no files.
     */
    private fun choose(a: Activity, type: String): MutableList<List<Uri>> {
        val got = mutableListOf<List<Uri>>()
        shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { got += it.toList() }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(type)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
        })
        return got
    }
    /**
     * With history, back must call goBack once and keep the activity; without history, back must
     * finish it.
     */
    private fun goesBackThenCloses(a: Activity) {
        val web = shadowOf(a.web)
        web.setCanGoBack(true); a.onBackPressed()
        assertEquals(1, web.goBackInvocations); assertFalse(a.isFinishing)
        web.setCanGoBack(false); a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test fun loadsShowsTitleAndGoesBack() {
        val a = openWeb()
        assertEquals("http://127.0.0.1/p", shadowOf(a.web).lastLoadedUrl)
        // File URLs may not read other files or origins, and mixed content is never allowed.
        a.web.settings.run { assertEquals(listOf(false, false, WebSettings.MIXED_CONTENT_NEVER_ALLOW), listOf(allowFileAccessFromFileURLs, allowUniversalAccessFromFileURLs, mixedContentMode)) }
        shadowOf(a.web).webChromeClient.onReceivedTitle(a.web, "订单")
        assertEquals("订单", a.findViewById<TextView>(R.id.title_text_view_gg).text)
        goesBackThenCloses(a)
    }

    @Test fun portalLoadsAndGoesBack() {
        val a = Robolectric.buildActivity(GGWebView::class.java).setup().get()
        assertEquals("http://m.clinic-portal.example/", shadowOf(a.web).lastLoadedUrl)
        // An intent: URL is handled, and the started intent must not keep the selector given in
        // the URL.
        assertTrue(a.web.opens("intent://platformapi/startApp#Intent;scheme=alipays;SEL;component=com.other/.Main;end"))
        assertNull(shadowOf(a).nextStartedActivity.selector)
        // A malformed intent: URL is still reported as handled.
        assertTrue(a.web.opens("intent://platformapi/startApp#Intent;bogus;end"))
        // After this, a start with no matching activity throws, yet the weixin and alipays URLs
        // must still report as handled.
        shadowOf(a.application).checkActivities(true)
        assertTrue(a.web.opens("weixin://wap/pay?id=2") && a.web.opens("alipays://platformapi/startApp?appId=2"))
        goesBackThenCloses(a)
    }

    @Test fun progressLoadErrorReloadAndTelLinks() {
        grant(CALL_PHONE)
        val a = openWeb()
        val web = shadowOf(a.web)
        val bar = a.findViewById<ProgressBar>(R.id.progress_bar)
        // Progress 40 shows the bar; 100 hides it.
        val shown = listOf(40, 100).map { web.webChromeClient.onProgressChanged(a.web, it); bar.progress to bar.visibility }
        assertEquals(listOf(40 to View.VISIBLE, 100 to View.GONE), shown)
        val error = object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription() = "x"
        }
        val fail = a.findViewById<View>(R.id.load_fail_view)
        // An error on a sub-resource leaves the fail view hidden; only a main-frame error shows
        // it, and reload hides it and reloads once.
        web.webViewClient.onReceivedError(a.web, req("http://127.0.0.1/a.png", false), error)
        assertEquals(View.GONE, fail.visibility)
        web.webViewClient.onReceivedError(a.web, req("http://127.0.0.1/p"), error)
        assertEquals(View.VISIBLE, fail.visibility)
        a.findViewById<Button>(R.id.reload_btn).performClick()
        assertEquals(1 to View.GONE, web.reloadInvocations to fail.visibility)
        // tel: links are taken over and open the dialer with ACTION_DIAL.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(a.web, req("tel:10086")))
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:10086", call.action to call.dataString)
    }

    @Test fun imageInputTakesPhotoOrCancels() {
        // The image chooser shows a camera and album dialog; the camera entry starts a capture
        // intent whose output Uri names a file under the Pictures external dir.
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val a = openWeb()
        var got = choose(a, "image/*")
        val actions = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.content_layout).kids().filterIsInstance<TextView>()
        assertEquals(listOf("相机", "相册"), actions.map { it.text.toString() })
        actions[0].performClick()
        val cam = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        val photo = File(a.getExternalFilesDir("Pictures"), cam.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!)
        photo.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // A null result intent is fine: the photo is read from that output file, and the callback
        // gets its file Uri.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null)
        assertEquals(listOf(listOf(Uri.fromFile(photo))), got)
        got = choose(a, "image/*")
        // Backing out of the dialog must still answer the chooser, with an empty list.
        ShadowDialog.getLatestDialog().onBackPressed()
        assertEquals(listOf(listOf<Uri>()), got)
    }

    @Test fun videoInputRecordsWithPermissionsAndFilesUseThePicker() {
        val a = openWeb()
        val camera = a.findViewById<ViewGroup>(R.id.camera_view)
        var got = choose(a, "video/*")
        // Without permissions the video chooser answers at once with no files and leaves the
        // camera view hidden.
        assertEquals(listOf(listOf<Uri>()) to View.GONE, got to camera.visibility)
        grant(CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        got = choose(a, "video/*")
        assertEquals(View.VISIBLE, camera.visibility)
        camera.kids().map { it as Button }.first { it.text == "录制" }.performClick()
        // Recording must deliver one existing file and hide the camera view.
        assertTrue(File(got.single().single().path!!).isFile); assertEquals(View.GONE, camera.visibility)

        // Other types go to a GET_CONTENT picker limited to openable content.
        choose(a, "application/pdf")
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertTrue(pick.action == Intent.ACTION_GET_CONTENT && pick.hasCategory(Intent.CATEGORY_OPENABLE))
    }
}
