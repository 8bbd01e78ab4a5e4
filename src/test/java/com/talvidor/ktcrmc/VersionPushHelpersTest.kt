package com.talvidor.ktcrmc

import android.content.Intent
import cn.jpush.android.api.JPushInterface
import android.view.ViewGroup
import android.widget.*
import com.talvidor.ktcrmc.activities.*
import com.talvidor.ktcrmc.datamodels.LoginAccountModel
import com.talvidor.ktcrmc.helpers.*
import com.talvidor.stubserver.CrmStubServer
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VersionPushHelpersTest {
    @After fun tearDown() = settle()

    @Before fun setUp() = useStubServer()

    private fun screen() = Robolectric.buildActivity(VersionInfoActivity::class.java).setup().get()
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_text_view).text.toString()
    private fun check(a: VersionInfoActivity, version: String): String {
        CrmStubServer.version = JSONObject().put("version", version).put("remark", "")
        val before = ShadowDialog.getLatestDialog(); ShadowToast.reset()
        a.findViewById<ListView>(R.id.list_view).performItemClick(null, 2, 0)
        idleUntil { ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() !== before }
        return ShadowToast.getTextOfLatestToast() ?: message()
    }

    @Test fun newerVersionOffersUpdateOnMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(message().startsWith("发现新版本，最新版本v1.0.8"))
        val actions = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.action_layout).kids().filterIsInstance<TextView>()
        assertEquals(listOf("暂不更新", "去更新"), actions.map { it.text.toString() })
        actions[1].performClick()
        val go = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to URLHelper.appDownloadAddress, go.action to go.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun versionScreenShowsVersionDialsAndChecksAgain() {
        grant(android.Manifest.permission.CALL_PHONE)
        val a = screen()
        val list = a.findViewById<ListView>(R.id.list_view)
        assertEquals("v1.0.7", ((list.adapter.getView(0, null, list) as ViewGroup).getChildAt(1) as TextView).text)
        list.performItemClick(null, 1, 0)
        assertEquals("tel:4000000000", shadowOf(a).nextStartedActivity.dataString)
        assertEquals("已是最新版本", check(a, "1.0.7"))
    }

    @Test fun versionsCompareByTheirFirstThreeDigits() {
        val a = screen()
        assertEquals(listOf("已是最新版本", "已是最新版本", "发现新版本，最新版本v1.0.8.1\n"), listOf("1.0.6", "1.0.7.9", "1.0.8.1").map { check(a, it) })
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun opened(type: String, url: String): Intent? {
        LoginHelper.accountModel = LoginAccountModel(JSONObject().put("ctoken", "tk"))
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_EXTRA, JSONObject().put("type", type).put("url", url).toString()))
        idleUntil(100) { false }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun openedNotificationOpensWebWithToken() {
        val next = opened("1", "http://127.0.0.1/n")!!
        assertEquals(WebViewActivity::class.java.name to "http://127.0.0.1/n?token=tk", next.component?.className to next.getStringExtra("ENTER_URL"))
        assertEquals("http://127.0.0.1/n?id=5&token=tk", opened("1", "http://127.0.0.1/n?id=5")?.getStringExtra("ENTER_URL"))
        assertNull(opened("2", "http://127.0.0.1/n"))
    }

    @Test fun jsonDottedPaths() {
        val j = """{"a":{"b":{"c":"x","n":null,"i":7}}}""".toJSONObject()
        assertEquals(listOf("x", "", "", ""), listOf("a.b.c", "a.b.n", "a.z.c", "q").map { j.parseString(it) })
        assertNull(j.parseOptString("a.b.n"))
        assertEquals(listOf(7, 0, 0), listOf("a.b.i", "a.b.c", "a.z").map { JSONHelper.parseInt(j, it) })
        j.putAny("a.b.d", 1); JSONHelper.putAny(j, "p.q.r", "v")
        assertEquals(listOf("x", "1", "v"), listOf("a.b.c", "a.b.d", "p.q.r").map { j.parseString(it) })
        JSONHelper.putAnyOfCrude(j, "k.l", 2)
        assertEquals(2 to false, j.opt("k.l") to j.has("k"))
    }

    @Test fun mobileNumbersAndOfficeFiles() {
        assertEquals(listOf(true, false, false, false, false), listOf("13800138000", "12800138000", "1380013800", "138001380001", "1380013800a")
                .map { PatternMatchHelper.matchMobilePhoneNumber(it) })
        val types = "pdf doc docx xls xlsx ppt pptx txt".split(" ").map { ext ->
            val f = File(app.getExternalFilesDir(null), "f.$ext").apply { writeText("x") }
            if (FileHelper.openOfficeFile(app, f)) shadowOf(app).nextStartedActivity.type!!.substringAfterLast('.') else null
        }
        assertEquals(listOf("application/pdf", "application/msword", "document", "ms-excel", "sheet", "ms-powerpoint", "presentation", null), types)
    }
}
