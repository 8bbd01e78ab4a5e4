/*
 * Robolectric tests for the two HomeFragment tabs of MainActivity. They cover how the home page's
 * WebViewClient routes tel, payment, intent and ordinary links, the back button, swipe navigation
 * and the progress bar. They also cover the chat page's image sheet and file picker. PickedFiles
 * stands in for FileChooserParams.parseResult so that picker results can reach the page callback
 * under Robolectric. Each test starts with useStubServer and ends with settle.
 */
package com.talvidor.ktcrmc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.talvidor.ktcrmc.activities.MainActivity
import com.talvidor.ktcrmc.fragments.HomeFragment
import com.talvidor.ktcrmc.helpers.URLHelper
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy

// Robolectric's WebView has no provider to parse a picker result.
@Implements(WebChromeClient.FileChooserParams::class)
class PickedFiles {
    /**
     * parseResult returns the picked Uri as a one-element array, or null when there is no result
     * intent or it carries no data.
     */
    companion object {
        @JvmStatic @Implementation
        fun parseResult(code: Int, data: Intent?): Array<Uri>? = data?.data?.let { arrayOf(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomePageTest {

    @After fun tearDown() = settle()

    @Before
    fun setUp() = useStubServer()

    /**
     * Set by page() so later assertions can read the activities that MainActivity started.
     */
    private lateinit var main: MainActivity

    /**
     * Builds a fresh MainActivity, moves the pager to the tab, and casts the adapter's fragment at
     * that position to HomeFragment; both tab 0 and tab 1 are HomeFragments.
     */
    private fun page(tab: Int): HomeFragment {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.main_view_pager)
        pager.currentItem = tab
        return (pager.adapter as FragmentPagerAdapter).getItem(tab) as HomeFragment
    }

    /**
     * Pairs the title text with the back button's visibility so one assertion checks both; home
     * shows the button, chat hides it.
     */
    private fun HomeFragment.title() = requireView().findViewById<TextView>(R.id.title_text_view_gg).text to
            requireView().findViewById<View>(R.id.back_web_btn).visibility

    /**
     * Minimal chooser parameters with a single accept type; createIntent yields a GET_CONTENT
     * intent for that type.
     */
    private fun params(type: String) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(type)
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(type)
    }

    /**
     * mapOf keeps insertion order, so down, move and up are sent in that order at the given x
     * positions, with y fixed at 300.
     */
    private fun swipe(web: WebView, from: Float, to: Float) = mapOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEach { shadowOf(web).onTouchListener.onTouch(web, MotionEvent.obtain(0, 0, it.key, it.value, 300f, 0)) }

    @Test
    fun homeRoutesTelPayAndAppLinks() {
        val home = page(0)
        assertEquals("官网" to View.VISIBLE, home.title())
        val web = home.webView!!
        assertEquals("http://m.clinic.example/", shadowOf(web).lastLoadedUrl)
        // The proxy answers every method with the parsed Uri, which lets it serve as getUrl for
        // shouldOverrideUrlLoading.
        fun open(url: String) = shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Proxy.newProxyInstance(javaClass.classLoader,
                arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(url) } as WebResourceRequest)
        // Formats the next started activity as "action categories data" so each routing case is
        // one string comparison.
        fun next() = shadowOf(main).nextStartedActivity.let { "${it.action} ${it.categories} ${it.data}" }

        // Without CALL_PHONE, a tel link is consumed and starts a permission request instead of a
        // call.
        assertTrue(open("tel:4000000000"))
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS null null", next())
        shadowOf(main.application).grantPermissions(Manifest.permission.CALL_PHONE)
        assertTrue(open("tel:4000000000"))
        // With the permission granted, the same link opens the dialer with ACTION_DIAL rather than
        // calling directly.
        assertEquals("${Intent.ACTION_DIAL} null tel:4000000000", next())
        assertTrue(open("weixin://wap/pay?id=1"))
        assertEquals("${Intent.ACTION_VIEW} null weixin://wap/pay?id=1", next())
        assertTrue(open("alipays://platformapi/startApp?appId=1"))
        // Alipay links open with ACTION_VIEW plus CATEGORY_BROWSABLE; weixin links carry no
        // category.
        assertEquals("${Intent.ACTION_VIEW} {${Intent.CATEGORY_BROWSABLE}} alipays://platformapi/startApp?appId=1", next())
        // A plain http link is not overridden, so the WebView loads it itself.
        assertFalse(open("http://m.clinic.example/a"))
        assertTrue(open("intent://platformapi/startApp#Intent;scheme=alipays;SEL;component=com.other/.Main;end"))
        // The SEL part of the intent URL sets a selector, and the started intent has it removed.
        assertNull(shadowOf(main).nextStartedActivity.selector)
        // An intent URL that cannot be parsed is still reported as handled.
        assertTrue(open("intent://platformapi/startApp#Intent;bogus;end"))
        // From here startActivity throws when no app resolves the intent; the payment links still
        // return true, so a missing app does not crash the page.
        shadowOf(main.application).checkActivities(true)
        assertTrue(open("weixin://wap/pay?id=2"))
        assertTrue(open("alipays://platformapi/startApp?appId=2"))
    }

    @Test
    fun homeBackButtonSwipesAndProgress() {
        val home = page(0)
        val web = home.webView!!
        val sw = shadowOf(web)
        listOf("a", "b").forEach { sw.pushEntryToHistory(it) }
        home.requireView().findViewById<View>(R.id.back_layout).performClick()
        assertEquals(1, sw.goBackInvocations)
        // Dragging 100 px left, from 300 to 200, goes forward; dragging 110 px right, from 10 to
        // 120, goes back.
        swipe(web, 300f, 200f)
        assertEquals(1, sw.goForwardInvocations)
        swipe(web, 10f, 120f)
        assertEquals(2, sw.goBackInvocations)

        val bar = home.requireView().findViewById<ProgressBar>(R.id.progress_bar)
        // onPageStarted shows the bar again, undoing the hide that progress 100 causes in
        // WebChromeClientImpl.
        sw.webViewClient.onPageStarted(web, "b", null)
        assertEquals(View.VISIBLE, bar.visibility)
        sw.webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    @Config(shadows = [PickedFiles::class])
    fun chatImageSheetAndFilePicker() {
        val chat = page(1)
        assertEquals("在线客服" to View.GONE, chat.title())
        val web = chat.webView!!
        assertEquals(URLHelper.ktCustomerService, shadowOf(web).lastLoadedUrl)
        val chrome = shadowOf(web).webChromeClient
        var got: Array<Uri>? = null

        // An image accept type opens a sheet offering camera and album. Backing out of it answers
        // the callback with an empty array, so the page is not left waiting.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { got = it }, params("image/*")))
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(views(sheet.window!!.decorView).mapNotNull { (it as? TextView)?.text?.toString() }.containsAll(listOf("相机", "相册")))
        sheet.onBackPressed()
        assertEquals(0, got?.size)

        // With storage permissions granted, a non-image type goes straight to a GET_CONTENT
        // picker, and its result reaches the callback through PickedFiles.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { got = it }, params("application/pdf")))
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("${Intent.ACTION_GET_CONTENT} {${Intent.CATEGORY_OPENABLE}}", "${pick.action} ${pick.categories}")
        val file = Uri.parse("content://docs/report.pdf")
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), got)

        // a picked image that cannot be saved hands back none
        main.getExternalFilesDir("Pictures")!!.apply { deleteRecursively(); writeText("") }
        val png = File(main.cacheDir, "a.png").apply { outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { got = it }, params("image/*")))
        tap(ShadowDialog.getLatestDialog().window!!.decorView, "相册")
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        assertEquals(0, got?.size)
    }
}
