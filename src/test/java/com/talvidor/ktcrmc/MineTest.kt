/*
 * Robolectric tests for the "mine" page of MainActivity, run against CrmStubServer, which
 * useStubServer resets before each test and settle drains after it. mine() can log in through
 * LoginHelper and waits on the main looper with idleUntil. It then builds MainActivity, switches
 * the pager to page 4 and waits for the header to load. It keeps the activity in main and its
 * controller in screen for the tests. The click helpers check each started intent, and the avatar
 * tests drive the photo sheet dialog and feed a generated PNG back as the picker result. They then
 * read the stub server's stored files, its request log and the avatar field of contact 201.
 */
package com.talvidor.ktcrmc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.talvidor.ktcrmc.activities.LoginActivity
import com.talvidor.ktcrmc.activities.MainActivity
import com.talvidor.ktcrmc.activities.VersionInfoActivity
import com.talvidor.ktcrmc.activities.WebViewActivity
import com.talvidor.crmv.views.MineHeaderView
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.stubserver.CrmStubServer
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MineTest {
    /**
     * A getter, so each access asks Robolectric for the current test's application instead of
     * holding one from an earlier sandbox.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Both are set only by mine(), so any test must call it before touching main or screen, or
     * lateinit access throws.
     */
    private lateinit var main: MainActivity
    private lateinit var screen: ActivityController<MainActivity>

    /**
     * Runs in-flight Fuel requests to completion so their answers cannot reach the next test.
     */
    @After fun tearDown() = settle()

    @Before
    fun setUp() = useStubServer()

    /**
     * Searches the whole activity window, so it finds the header views even though mine() returns
     * only the fragment's view; an unknown id throws.
     */
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * The avatar field of contact 201 holds a JSON array of file entries; optString gives "" when
     * the field is cleared or missing, which the tests read as "no avatar".
     */
    private fun contact() = CrmStubServer.contact(201)!!.optString("extendDocFile3")

    private fun mine(login: Boolean = true): View {
        // The login callback is ignored; completion is detected by polling the account model on
        // the next line.
        if (login) LoginHelper.login(app, mapOf("mobile" to "13800138000", "password" to "123456")) { _, _ -> }
        // Comparing with login covers both modes: logged out, useStubServer has just emptied the
        // model, so the first poll already holds and returns true.
        assertTrue(idleUntil { LoginHelper.accountModel.contactName.isNotEmpty() == login })
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        main = screen.get()
        main.findViewById<RadioButton>(R.id.mine_radio_button).performClick()
        val pager = main.findViewById<ViewPager>(R.id.main_view_pager)
        // Clicking the mine tab must move the pager to its fifth page, index 4.
        assertEquals(4, pager.currentItem)
        // The fragment's view must already exist after setup, or the !! throws.
        val view = (pager.adapter as FragmentPagerAdapter).getItem(4).view!!
        // The user name and order count arrive from server answers, so the test waits until both
        // are filled before using the header.
        if (login) assertTrue(idleUntil { text(R.id.userName).isNotEmpty() && text(R.id.orderNum).isNotEmpty() })
        return view
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call checks the next start once.
     * With no start it is null and .component throws. The defaults require no ENTER_URL extra and
     * a VIEW_STYLE that is absent or 0.
     */
    private fun assertStarts(cls: Class<*>, url: String? = null, style: Int = 0) = shadowOf(main).nextStartedActivity.let {
        assertEquals(cls.name, it.component?.className)
        assertEquals(url, it.getStringExtra("ENTER_URL"))
        assertEquals(style, it.getIntExtra("VIEW_STYLE", 0))
    }

    /**
     * The position is passed as both position and row id, with no row view.
     */
    private fun assertOpens(list: ListView, pos: Int, cls: Class<*>, url: String? = null) {
        list.performItemClick(null, pos, pos.toLong())
        assertStarts(cls, url)
    }

    /**
     * The order is company, user, phone, order count, order amount, matching the expected lists
     * below.
     */
    private fun header() = listOf(R.id.commpanyName, R.id.userName, R.id.phoneName, R.id.orderNum, R.id.orderMoney).map { text(it) }

    @Test
    fun loggedOutShowsRegisterAndLoginEntries() {
        val view = mine(false)
        view.findViewById<View>(R.id.register_layout).performClick()
        // Register and login both open LoginActivity; only VIEW_STYLE tells them apart, 1 for
        // register and the default 0 for login.
        assertStarts(LoginActivity::class.java, style = 1)
        view.findViewById<View>(R.id.login_layout).performClick()
        assertStarts(LoginActivity::class.java)
        // Logged out, the menu list is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.list_view).visibility)
    }

    @Test
    fun loggedInHeaderMasksAndItemsOpenPagesVersionAndLogout() {
        val list = mine().findViewById<ListView>(R.id.list_view)
        val shown = listOf("深圳市星河科技有限公司", "张伟", "13800138000", "3", "21400.75")
        assertEquals(shown, header())
        // The eye toggles masking. For example, the 11-digit phone keeps its first three and last
        // four digits with four stars between. The name keeps only its first character, the
        // company keeps its last four characters behind seven stars, and both order figures become
        // six stars.
        main.findViewById<View>(R.id.eye).performClick()
        val masked = listOf("*******有限公司", "张*", "138****8000", "******", "******")
        assertEquals(masked, header())
        // Feeding the same data again while masked must not unmask it: the mask state outlives new
        // contact and order values.
        views(main.window.decorView).filterIsInstance<MineHeaderView>().single().apply { setContactInfo("深圳市星河科技有限公司", "张伟", "13800138000"); setOrderInfo(3, 21400.75) }
        assertEquals(masked, header())
        main.findViewById<View>(R.id.eye).performClick()
        assertEquals(shown, header())

        assertOpens(list, 1, WebViewActivity::class.java, URLHelper.getMenuRouter("me"))
        assertOpens(list, 2, WebViewActivity::class.java, URLHelper.getMenuRouter("changePwd"))
        assertOpens(list, 3, VersionInfoActivity::class.java)
        // Before logout the push alias is the logged-in mobile number; logging out through item 4
        // must clear the login flag, the alias and the tags.
        assertEquals("13800138000", JPushInterface.alias)
        assertOpens(list, 4, LoginActivity::class.java)
        assertFalse(LoginHelper.isLoginSuccessfully)
        assertNull(JPushInterface.alias)
        assertTrue(JPushInterface.tags.isEmpty())
    }

    /**
     * Opens the avatar action sheet and taps the entry whose text matches action.
     */
    private fun sheet(action: String) {
        main.findViewById<View>(R.id.avatar_image_view).performClick()
        tap(ShadowDialog.getLatestDialog().window!!.decorView, action)
    }

    private fun pickImage() {
        // Storage permissions are granted first, so tapping the album entry is expected to start
        // the picker for a result right away.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        sheet("相册")
        val pick = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals("image/*", pick.type)
        // An 8x8 PNG in the cache dir is handed back as the picked image through a file Uri.
        val png = File(app.cacheDir, "a.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    @Test
    fun avatarPickedImageIsUploadedStoredAndShownThenCleared() {
        mine()
        main.findViewById<View>(R.id.avatar_image_view).performClick()
        // The sheet must offer three entries: take photo, album and clear avatar.
        assertTrue(listOf("拍照", "相册", "清空头像").all { t -> views(ShadowDialog.getLatestDialog().window!!.decorView).any { (it as? TextView)?.text == t } })
        pickImage()
        assertTrue(idleUntil { ShadowToast.showedToast("头像更新成功！") })
        // single() fails unless exactly one uploaded file reached the stub server.
        val name = CrmStubServer.files.keys.single()
        assertEquals(name, JSONArray(contact()).getJSONObject(0).getString("name"))
        // After the update the app fetches the new image from the upload path, which
        // URLHelper.fileAddress points at.
        assertTrue(idleUntil { CrmStubServer.requests.any { it.first == "upload/$name" } })
        sheet("清空头像")
        assertTrue(idleUntil { contact().isEmpty() })
    }

    @Test
    fun leavingWhileTheAvatarUploadsStillStoresIt() {
        mine()
        pickImage()
        // The activity is torn down right after the picker result, while the upload is still
        // running.
        screen.pause().stop().destroy()
        // The upload and the contact update must still both complete without the screen.
        assertTrue(idleUntil { CrmStubServer.files.size == 1 && contact().contains(CrmStubServer.files.keys.single()) })
    }

    @Test
    fun avatarUploadAndUpdateFailuresHint() {
        mine()
        // With an auth token the stub server does not accept, both the contact update and the
        // upload must fail and each show its own toast.
        LoginHelper.accountModel.authToken = "bad"
        sheet("清空头像")
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "头像更新失败！" })
        pickImage()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == "头像上传失败！" })
        // After the failures nothing is stored and the seeded avatar file name is still in the
        // contact.
        assertTrue(CrmStubServer.files.isEmpty())
        assertTrue(contact().contains("avatar201.png"))
    }
}
