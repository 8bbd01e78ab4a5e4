/*
 * Robolectric tests for the JavaScript bridge. Each message is sent by calling the interface
 * registered as "MobileTerminalInterface" on a WebViewActivity opened at a chosen page. The tests
 * then check started activities, finishing, login state, saved login, push alias and tags,
 * downloaded files and toasts. Together they cover logout, the same-server origin guard, password
 * saving, navigation messages and viewFile downloads from the stub server.
 */
package com.talvidor.ktcrmc

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import cn.jpush.android.api.JPushInterface
import com.talvidor.ktcrmc.activities.*
import com.talvidor.ktcrmc.helpers.*
import com.talvidor.ktcrmc.interfaces.JSToLocalInterface
import com.talvidor.stubserver.CrmStubServer
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JsBridgeTest {
    @After fun tearDown() = settle()

    @Before fun setUp() = useStubServer()

    /**
     * The default page is the "me" router on the app server, so the origin guard lets messages
     * through unless another page is given.
     */
    private fun send(type: String, param: String = "{}", page: String = URLHelper.getMenuRouter("me")): Activity = openWeb(page).also {
        (shadowOf(it.findViewById<WebView>(R.id.web_view)).getJavascriptInterface("MobileTerminalInterface") as JSToLocalInterface)
                .normalJSToLocal("""{"type":"$type","param":$param}""")
    }
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    private fun opened(a: Activity) = started(a).component?.className
    /**
     * An empty name sends an empty url; any other name points at the stub server's upload path.
     */
    private fun view(name: String) = send("viewFile", """{"url":"${if (name.isEmpty()) "" else CrmStubServer.baseUrl + "upload/" + name}"}""")
    private fun hinted(text: String) = idleUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test fun logoutClearsPushAndOpensLogin() {
        LoginHelper.isLoginSuccessfully = true
        // The alias and tag are set beforehand so that their clearing by logout can be observed.
        JPushInterface.alias = "13800138000"; JPushInterface.tags += "101"
        val a = send("logout")
        assertEquals(LoginActivity::class.java.name, opened(a))
        assertTrue(a.isFinishing); assertFalse(LoginHelper.isLoginSuccessfully)
        assertNull(JPushInterface.alias); assertTrue(JPushInterface.tags.isEmpty())
    }

    @Test fun pagesOfOtherSitesCannotUseTheBridge() {
        LoginHelper.isLoginSuccessfully = true
        // A page on another host is stopped by the origin check: nothing starts, the activity
        // stays open and the login flag is unchanged.
        val a = send("logout", page = "http://other.example/p")
        assertFalse(a.isFinishing); assertNull(started(a)); assertTrue(LoginHelper.isLoginSuccessfully)
    }

    @Test fun pageMessagesSavePasswordAndNavigate() {
        SharedPreferencesHelper.putLoginParam(openWeb(), mapOf("mobile" to "13800138000", "password" to "123456"))
        // changePassword replaces only the saved password and keeps the saved mobile number.
        val a = send("changePassword", """{"password":"654321"}""")
        assertEquals(mapOf("mobile" to "13800138000", "password" to "654321"), SharedPreferencesHelper.getLoginParam(a))
        assertEquals(VersionInfoActivity::class.java.name, opened(send("versionInfo")))
        assertTrue(send("enterMain").isFinishing)
        // A default of -1 shows that "login" passes no VIEW_STYLE, while "register" passes 1.
        assertEquals(LoginActivity::class.java.name to -1, started(send("login")).let { it.component?.className to it.getIntExtra("VIEW_STYLE", -1) })
        assertEquals(1, started(send("register")).getIntExtra("VIEW_STYLE", 0))
    }

    @Test fun viewFileDownloadsAndOpensOfficeFiles() {
        // The PDF is downloaded into the external Download directory and opened with ACTION_VIEW.
        // The .txt file gets an "open failed" toast, a missing file a "download failed" toast, and
        // an empty url a "path error" toast.
        CrmStubServer.files["r.pdf"] = "%PDF".toByteArray()
        CrmStubServer.files["n.txt"] = "x".toByteArray()
        var a = view("r.pdf")
        var next: Intent? = null
        assertTrue(idleUntil { started(a)?.also { next = it } != null })
        assertEquals(listOf(Intent.ACTION_VIEW, "application/pdf", "r.pdf"), next!!.run { listOf(action, type, data?.lastPathSegment) })
        assertEquals("%PDF", File(a.getExternalFilesDir("Download"), "r.pdf").readText())
        a = view("n.txt")
        assertTrue(hinted("打开文件失败!")); assertNull(started(a))
        view("none.pdf")
        assertTrue(hinted("文件下载失败!"))
        view("")
        assertTrue(hinted("文件路径错误!"))
    }
}
