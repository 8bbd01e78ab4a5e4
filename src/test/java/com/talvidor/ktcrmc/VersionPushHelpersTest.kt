/*
 * Tests the version check, opening of push notifications and the JSONHelper, PatternMatchHelper
 * and FileHelper helpers. For the version tests, check() sets the version the stub server reports,
 * taps the check item of VersionInfoActivity and returns either the toast or the new dialog's
 * message. For the push tests, opened() broadcasts JPush's notification-opened action with a JSON
 * extra and returns whatever activity the app started. The helper tests call the helpers directly
 * with temporary files, an empty media provider and registered document providers.
 */
package com.talvidor.ktcrmc

import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import cn.jpush.android.api.JPushInterface
import android.view.ViewGroup
import android.widget.*
import com.talvidor.crmv.helper.DeviceHelper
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class VersionPushHelpersTest {
    @After fun tearDown() = settle()

    @Before fun setUp() = useStubServer()

    private fun screen() = Robolectric.buildActivity(VersionInfoActivity::class.java).setup().get()
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message_text_view).text.toString()
    /**
     * The remark is empty so that a newer version's message is just the version line.
     */
    private fun check(a: VersionInfoActivity, version: String): String {
        CrmStubServer.version = JSONObject().put("version", version).put("remark", "")
        // The latest dialog is remembered and toasts are reset, so the wait below reacts only to a
        // fresh toast or a different dialog.
        val before = ShadowDialog.getLatestDialog(); ShadowToast.reset()
        a.findViewById<ListView>(R.id.list_view).performItemClick(null, 2, 0)
        // !== compares references, so any new dialog instance counts.
        idleUntil { ShadowToast.getTextOfLatestToast() != null || ShadowDialog.getLatestDialog() !== before }
        // An up-to-date version gives a toast, a newer one a dialog; the toast is read first.
        return ShadowToast.getTextOfLatestToast() ?: message()
    }

    @Test fun newerVersionOffersUpdateOnMain() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity checks the version on start, and the seeded server version, v1.0.8, is
        // newer than the installed one.
        assertTrue(idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(message().startsWith("发现新版本，最新版本v1.0.8"))
        // The dialog must offer two actions, "not now" and "update"; the second must open the
        // download address with ACTION_VIEW and close the dialog.
        val actions = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.action_layout).kids().filterIsInstance<TextView>()
        assertEquals(listOf("暂不更新", "去更新"), actions.map { it.text.toString() })
        actions[1].performClick()
        val go = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to URLHelper.appDownloadAddress, go.action to go.dataString)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test fun versionScreenShowsVersionDialsAndChecksAgain() {
        // CALL_PHONE is granted so that tapping the phone item starts a tel: intent.
        grant(android.Manifest.permission.CALL_PHONE)
        val a = screen()
        val list = a.findViewById<ListView>(R.id.list_view)
        // The second child of row 0 shows the installed version, v1.0.7.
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

    /**
     * A model with ctoken "tk" is set first, since the opened page must carry that token.
     */
    private fun opened(type: String, url: String): Intent? {
        LoginHelper.accountModel = LoginAccountModel(JSONObject().put("ctoken", "tk"))
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.packageName)
                .putExtra(JPushInterface.EXTRA_EXTRA, JSONObject().put("type", type).put("url", url).toString()))
        // The condition never holds, so this just runs the looper for 100 ms to deliver the
        // broadcast.
        idleUntil(100) { false }
        return shadowOf(app).nextStartedActivity
    }

    @Test fun openedNotificationOpensWebWithToken() {
        val next = opened("1", "http://127.0.0.1/n")!!
        assertEquals(WebViewActivity::class.java.name to "http://127.0.0.1/n?token=tk", next.component?.className to next.getStringExtra("ENTER_URL"))
        // The token is appended with ? when the URL has no query and with & when it already has
        // one, as in ?id=5&token=tk.
        assertEquals("http://127.0.0.1/n?id=5&token=tk", opened("1", "http://127.0.0.1/n?id=5")?.getStringExtra("ENTER_URL"))
        // Type "2" starts no activity, so nextStartedActivity is null.
        assertNull(opened("2", "http://127.0.0.1/n"))
    }

    @Test fun jsonDottedPaths() {
        val j = """{"a":{"b":{"c":"x","n":null,"i":7}}}""".toJSONObject()
        // A JSON null, a missing middle object or a missing key all give "" from parseString.
        assertEquals(listOf("x", "", "", ""), listOf("a.b.c", "a.b.n", "a.z.c", "q").map { j.parseString(it) })
        assertNull(j.parseOptString("a.b.n"))
        // parseInt gives 0 for a string value and for an object, as well as for a number that is
        // missing.
        assertEquals(listOf(7, 0, 0), listOf("a.b.i", "a.b.c", "a.z").map { JSONHelper.parseInt(j, it) })
        // putAny creates missing middle objects, so p.q.r builds two new levels.
        j.putAny("a.b.d", 1); JSONHelper.putAny(j, "p.q.r", "v")
        assertEquals(listOf("x", "1", "v"), listOf("a.b.c", "a.b.d", "p.q.r").map { j.parseString(it) })
        JSONHelper.putAnyOfCrude(j, "k.l", 2)
        // putAnyOfCrude stores "k.l" as one literal key and creates no nested "k".
        assertEquals(2 to false, j.opt("k.l") to j.has("k"))
    }

    @Test fun mobileNumbersAndOfficeFiles() {
        // The cases show that 10 and 12 digits, a letter and a second digit of 2 are all rejected.
        assertEquals(listOf(true, false, false, false, false), listOf("13800138000", "12800138000", "1380013800", "138001380001", "1380013800a")
                .map { PatternMatchHelper.matchMobilePhoneNumber(it) })
        // One small file per extension is written to the external files dir. openOfficeFile
        // returns whether it started a viewer, and the part of the viewer's MIME type after its
        // last dot is recorded, or null when nothing was started.
        val types = "pdf doc docx xls xlsx ppt pptx txt".split(" ").map { ext ->
            val f = File(app.getExternalFilesDir(null), "f.$ext").apply { writeText("x") }
            if (FileHelper.openOfficeFile(app, f)) shadowOf(app).nextStartedActivity.type!!.substringAfterLast('.') else null
        }
        // Types without a dot come back whole, such as application/pdf; txt starts no viewer and
        // gives null.
        assertEquals(listOf("application/pdf", "application/msword", "document", "ms-excel", "sheet", "ms-powerpoint", "presentation", null), types)
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesTooLargeEvenAtLowQualityStillCompress() {
        val w = DeviceHelper.getWidthPixels(app)
        val f = File(app.cacheDir, "noise.jpg")
        f.outputStream().use { Bitmap.createBitmap(IntArray(w * 8000) { if (Random.nextBoolean()) Color.WHITE else Color.BLACK }, w, 8000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        assertTrue(FileHelper.getCompressBitmap(app, f.path)!!.size > 200 * 1024)
        assertEquals(f.path, FileHelper.compressImage(app, f.path))
    }

    @Test fun pathsOfPickedFiles() {
        // An empty media provider is registered, whose query returns an empty cursor with the
        // requested columns, so the album lookup finds no row and gives null.
        ShadowContentResolver.registerProviderInternal("media", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = MatrixCursor(p ?: arrayOf())
            override fun getType(u: Uri): String? = null
            override fun insert(u: Uri, v: ContentValues?): Uri? = null
            override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
            override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        assertNull(FileHelper.getFilePathOfAlbum(app, Uri.parse("content://media/external/images/media/image:42")))
        // Both authorities are registered with the documents provider interface filter, so
        // DocumentsContract treats their Uris as document Uris.
        val docs = listOf("com.android.externalstorage.documents", "com.android.providers.downloads.documents")
        docs.forEach {
            val c = ComponentName("com.docs", it)
            shadowOf(app.packageManager).addProviderIfNotPresent(c).authority = it
            shadowOf(app.packageManager).addIntentFilterForProvider(c, IntentFilter(DocumentsContract.PROVIDER_INTERFACE))
        }
        // A primary external storage id resolves against the external storage directory.
        assertEquals(File(Environment.getExternalStorageDirectory(), "Download/a.pdf").path,
                FileHelper.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(docs[0], "primary:Download/a.pdf")))
        // The downloads id "msf:12" resolves to no path.
        assertNull(FileHelper.getRealPathFromUri(app, DocumentsContract.buildDocumentUri(docs[1], "msf:12")))
    }
}
