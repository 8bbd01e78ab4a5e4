/*
 * Drives MainActivity's work fragment under Robolectric, with the stub server set up before each
 * test. Rows are found by their title text after a forced layout pass and clicked through their
 * parent row. Each test then checks the intent Robolectric recorded for the next started activity.
 * The last test does the same for PublicNumActivity's save-to-album button, sending media store
 * inserts first to a failing stream and then to an in-memory one.
 */
package com.talvidor.ktcrmc

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.*
import android.widget.*
import com.talvidor.ktcrmc.activities.*
import com.talvidor.ktcrmc.fragments.WorkFragment
import com.talvidor.ktcrmc.helpers.*
import com.talvidor.ktcrmc.views.NetItemView
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class WorkMenuTest {

    @After fun tearDown() = settle()

    @Before
    fun setUp() = useStubServer()

    private lateinit var main: MainActivity
    /**
     * Root view of the first attached WorkFragment; it throws if no such fragment exists or its
     * view has not been created, so open() must run before any use.
     */
    private val work get() = main.supportFragmentManager.fragments.first { it is WorkFragment }.requireView() as ViewGroup

    private fun open() { main = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    private fun listViews(): List<View> {
        val list = work.getChildAt(0)
        // An exact 4000 by 4000 measure and layout makes children that only appear during layout
        // exist before views() walks the tree.
        val size = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY)
        list.measure(size, size)
        list.layout(0, 0, 4000, 4000)
        return views(list)
    }
    /**
     * Matches the title text exactly and clicks the title's parent row rather than the text view
     * itself; first() throws when no row carries that title.
     */
    private fun tap(title: String) = (listViews().first { it.id == R.id.title_text_view && (it as TextView).text == title }.parent as View).performClick()
    /**
     * Pops the queued intent, so each call consumes one started intent; the first test peeks
     * instead, so that url() can still read the same intent afterwards.
     */
    private fun started() = shadowOf(main).nextStartedActivity
    private fun url() = started().getStringExtra(WebViewActivity.INTENT_EXTRA_ENTER_URL)

    @Test
    fun itemTapOpensItsWebPage() {
        open()
        tap("报修")
        assertEquals(WebViewActivity::class.java.name, shadowOf(main).peekNextStartedActivity().component?.className)
        assertEquals(URLHelper.getMenuRouter("repair1"), url())
    }

    @Test
    fun itemTapsRouteByKind() {
        open()
        tap("会员商城")
        assertEquals("https://mall.example/", url())
        tap("物联网")
        assertEquals(URLHelper.lot, url())
        tap("公众号")
        assertEquals(PublicNumActivity::class.java.name, started().component?.className)
        tap("服务热线")
        // Without CALL_PHONE, the hotline tap starts a permission request instead of dialing;
        // after the grant, the same tap places the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started().action)
        shadowOf(main.application).grantPermissions(Manifest.permission.CALL_PHONE)
        tap("服务热线")
        assertEquals(Intent.ACTION_CALL to "tel:4000000000", started().let { it.action to it.dataString })

        val net = work.getChildAt(1)
        tap("公司网站")
        assertEquals(View.VISIBLE, net.visibility)
        views(net).filterIsInstance<NetItemView>().first { it.findViewById<TextView>(R.id.title_text_view).text == "集团官网" }.performClick()
        assertEquals("https://m.group-site.example", url())
        net.findViewById<View>(R.id.close_btn).performClick()
        assertEquals(View.GONE, net.visibility)
    }

    @Test
    fun bellUnreadCountAndHeaderImage() {
        LoginHelper.login(RuntimeEnvironment.getApplication(), mapOf("mobile" to "13800138000", "password" to "123456")) { _, _ -> }
        assertTrue(idleUntil { LoginHelper.isLoginSuccessfully })
        open()
        // Polls until the bell's unread badge is visible and reads 3, rather than checking only
        // once.
        assertTrue(idleUntil { listViews().any { it.id == R.id.unread_num_text_view && it.visibility == View.VISIBLE && (it as TextView).text == "3" } })
        listViews().first { it.id == R.id.msg_image_view }.performClick()
        assertEquals(URLHelper.getMenuRouter("newsNotice1"), url())
        work.findViewById<View>(R.id.image_view).performClick()
        assertEquals(GGWebView::class.java.name, started().component?.className)
    }

    @Test
    fun publicNumDownloadSavesToAlbum() {
        val a = Robolectric.buildActivity(PublicNumActivity::class.java).setup().get()
        assertNotNull(a.findViewById<ImageView>(R.id.public_num).drawable)
        val album = ByteArrayOutputStream()
        val media = shadowOf(a.contentResolver)
        val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        // Robolectric numbers inserts after this id, so the first save goes to .../1, whose
        // supplier throws, and the second goes to .../2, which is captured in album.
        media.setNextDatabaseIdForInserts(0)
        media.registerOutputStreamSupplier(Uri.parse("$images/1")) { throw IllegalStateException("album full") }
        media.registerOutputStream(Uri.parse("$images/2"), album)
        a.findViewById<View>(R.id.down_btn).performClick()
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.down_btn).performClick()
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertTrue(album.size() > 0)
    }
}
