/*
 * Robolectric tests for LoginActivity's forms, chosen by VIEW_STYLE: 0 login, 1 register, 2 reset
 * password, 3 company query. They run against the stub server and check validation toasts,
 * confirmation dialogs, which requests reached the server, saved login parameters, push alias and
 * tags, and the next activity with its style. Fields are addressed by position among the EditTexts
 * that share the value_edit_text id. Waits poll with idleUntil until the asynchronous replies
 * arrive.
 */
package com.talvidor.ktcrmc

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import cn.jpush.android.api.JPushInterface
import com.talvidor.ktcrmc.activities.LoginActivity
import com.talvidor.ktcrmc.activities.MainActivity
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.SharedPreferencesHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.stubserver.CrmStubServer
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun tearDown() = settle()

    @Before
    fun setUp() = useStubServer()

    /**
     * Sets both VIEW_STYLE and IS_LOGIN_ENTER; the Intent overload opens a screen from an intent
     * another screen started, such as the company query.
     */
    private fun open(style: Int = 0, enter: Boolean = false) = open(Intent(app, LoginActivity::class.java).putExtra("VIEW_STYLE", style).putExtra("IS_LOGIN_ENTER", enter))
    private fun open(i: Intent) = Robolectric.buildActivity(LoginActivity::class.java, i).setup().get()
    /**
     * Form fields share one id, so their order in the view tree is what identifies each field.
     */
    private fun edits(a: Activity) = views(a.window.decorView).filterIsInstance<EditText>().filter { it.id == R.id.value_edit_text }
    private fun texts(a: Activity) = edits(a).map { it.text.toString() }
    /**
     * A null value skips that field; values beyond the field count are dropped. For example,
     * fill(a, null, null, "13900139000") sets only the third field.
     */
    private fun fill(a: Activity, vararg v: String?) = edits(a).zip(v).forEach { (e, s) -> s?.let { e.setText(it) } }
    /**
     * Several views carry the same id, and only the visible one belongs to the form on screen, so
     * the first visible match is used.
     */
    private fun shown(a: Activity, id: Int) = views(a.window.decorView).first { it.id == id && it.visibility == View.VISIBLE }
    private fun confirm(a: Activity) = a.findViewById<View>(R.id.confirm_button).performClick()
    private fun getCode(a: Activity) = shown(a, R.id.get_verification_code_text_view).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
    private fun awaitDialog(text: String) = assertTrue(idleUntil { views(dialog()).any { (it as? TextView)?.text == text } })
    /**
     * Waits until the latest dialog, the request's progress dialog, has closed, meaning the reply
     * has been handled.
     */
    private fun await() = assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing })
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity
    /**
     * A missing VIEW_STYLE extra reads as 0, which is also the login style.
     */
    private fun assertStarts(a: Activity, cls: Class<*>, style: Int = 0) = next(a).let {
        assertEquals(cls.name, it.component?.className); assertEquals(style, it.getIntExtra("VIEW_STYLE", 0))
    }
    private fun assertLoggedIn(a: Activity, password: String) {
        // Waits for both the next activity and the loaded account name, because either may arrive
        // first.
        assertTrue(idleUntil { shadowOf(a).peekNextStartedActivity() != null && LoginHelper.accountModel.contactName.isNotEmpty() })
        assertStarts(a, MainActivity::class.java)
        assertEquals(password, SharedPreferencesHelper.getLoginParam(app)?.get("password"))
    }

    @Test
    fun loginSavesParametersSetsPushAndLoadsAccount() {
        val a = open()
        fill(a, "13800138000", "123456")
        confirm(a)
        assertLoggedIn(a, "123456")
        assertEquals("张伟", LoginHelper.accountModel.contactName)
        assertEquals("13800138000", JPushInterface.alias)
        assertEquals(setOf("101"), JPushInterface.tags)
        assertEquals("深圳市星河科技有限公司", LoginHelper.accountModel.customerName)
        assertTrue(LoginHelper.accountModel.authToken.isNotEmpty())
    }

    @Test
    fun loginPrefillEmptyFieldAndFailureClearsSavedLogin() {
        // The form is prefilled from the saved login. An empty mobile number fails locally, and a
        // wrong password clears the saved login and the login flag.
        SharedPreferencesHelper.putLoginParam(app, mapOf("mobile" to "13800138000", "password" to "123456"))
        val a = open()
        assertEquals(listOf("13800138000", "123456"), texts(a))
        fill(a, "")
        confirm(a)
        assertEquals("手机号不能为空", toast())
        fill(a, "13800138000", "bad")
        confirm(a); await()
        assertEquals("手机号或密码错误", toast())
        assertNull(SharedPreferencesHelper.getLoginParam(app))
        assertFalse(LoginHelper.isLoginSuccessfully)
        // Pointing the server address into the stub's upload path makes the login reply the file
        // x/pub/login, an empty JSON object. This gives a generic failure toast and no navigation.
        URLHelper.serverAddress = CrmStubServer.baseUrl + "upload/x/"
        CrmStubServer.files["x/pub/login"] = "{}".toByteArray()
        confirm(a); await()
        assertEquals("登陆失败", toast())
        assertNull(next(a))
    }

    @Test
    fun recreatedLoginScreenKeepsOneWorkingForm() {
        // After recreation there are still exactly two fields, so the form is not added twice, and
        // it still logs in.
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().recreate().get()
        assertEquals(2, edits(a).size)
        fill(a, "13800138000", "123456")
        confirm(a)
        assertLoggedIn(a, "123456")
    }

    @Test
    fun loginLinksOpenResetRegisterDialAndMain() {
        // With CALL_PHONE granted, "contact support" places an ACTION_CALL directly; the close
        // button opens MainActivity and finishes.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        val a = open()
        tap(a.window.decorView, "找回密码")
        assertStarts(a, LoginActivity::class.java, 2)
        tap(a.window.decorView, "我要注册")
        assertStarts(a, LoginActivity::class.java, 1)
        tap(a.window.decorView, "联系客服")
        assertEquals("tel:4000000000", next(a).also { assertEquals(Intent.ACTION_CALL, it.action) }.dataString)
        a.findViewById<View>(R.id.close_image_view).performClick()
        assertStarts(a, MainActivity::class.java)
        assertTrue(a.isFinishing)
    }

    @Test
    fun registerKnownContactPrefillsThenRegistersAndLogsIn() {
        val a = open(1)
        // The third field is the mobile number. Requesting a code disables the button, sends
        // moduleId "reg", and for a known contact fills the company and name fields from the
        // reply.
        fill(a, null, null, "13900139000")
        getCode(a); await()
        assertFalse(shown(a, R.id.get_verification_code_text_view).isEnabled)
        assertEquals("reg", CrmStubServer.requests.last().second["moduleId"])
        assertEquals(listOf("北京云帆科技有限公司", "李娜"), texts(a).take(2))
        // Fields four to six are the code, the password and its confirmation; the stub keeps the
        // code it issued per mobile.
        fill(a, null, null, null, CrmStubServer.codes["13900139000"], "abc123", "abc123")
        confirm(a)
        assertLoggedIn(a, "abc123")
        assertEquals("注册成功!", toast())
        assertEquals("abc123", CrmStubServer.accounts["13900139000"])
        // The register request carries customerId "102", taken from the contact lookup.
        assertEquals("102", CrmStubServer.requests.first { it.first == "pub/register" }.second["customerId"])
    }

    @Test
    fun registerChecksHintAndRegisteredMobileOffersReset() {
        val a = open(1)
        // Validation stops at the first problem, and the company is checked first.
        confirm(a)
        assertEquals("公司名称不能为空!", toast())
        // The mask over the company field opens the query form (style 3) for a result; its
        // COMPANY_VALUE fills the first field.
        shown(a, R.id.mask_view).performClick()
        val query = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(3, query.getIntExtra("VIEW_STYLE", 0))
        shadowOf(a).receiveResult(query, Activity.RESULT_OK, Intent().putExtra("COMPANY_VALUE", "某某新公司有限"))
        assertEquals("某某新公司有限", texts(a)[0])
        // A 10-digit mobile fails the format check before any request is sent.
        fill(a, null, "王五", "1380013800")
        getCode(a)
        assertEquals("手机号格式不正确!", toast())
        assertTrue(CrmStubServer.requests.isEmpty())
        fill(a, null, null, "13700137000")
        getCode(a); await()
        fill(a, null, null, null, "000000", "p1", "p2")
        confirm(a)
        assertEquals("验证码不正确!", toast())
        fill(a, null, null, null, CrmStubServer.codes["13700137000"])
        confirm(a)
        assertEquals("确认密码和密码不一致!", toast())
        // The wrong-code and password-mismatch cases are caught locally, so register is never
        // called.
        assertTrue(CrmStubServer.requests.none { it.first == "pub/register" })

        val b = open(1)
        fill(b, null, null, "13800138000")
        getCode(b)
        // An already registered number offers reset instead; answering yes opens style 2.
        awaitDialog("此手机号已注册，是否找回密码？")
        tap(dialog(), "是")
        assertStarts(b, LoginActivity::class.java, 2)
    }

    @Test
    fun queryCompanyPickReturnsRecordToRegisterForm() {
        val reg = open(1)
        shown(reg, R.id.mask_view).performClick()
        val intent = shadowOf(reg).nextStartedActivityForResult.intent
        val q = open(intent)
        q.findViewById<EditText>(R.id.search_edit_text).setText("科技有限公司")
        q.findViewById<View>(R.id.search_text_view).performClick()
        // Keywords of at least five characters are searched; here three records come back.
        assertTrue(idleUntil { q.findViewById<ListView>(R.id.list_view).adapter?.count == 3 })
        // the list found stays when the fragment's view is made anew
        val f = q.supportFragmentManager.fragments.single()
        // Detaching and reattaching rebuilds the fragment's view, and the three results must
        // survive it.
        q.supportFragmentManager.beginTransaction().detach(f).commitNow()
        q.supportFragmentManager.beginTransaction().attach(f).commitNow()
        val list = q.findViewById<ListView>(R.id.list_view)
        assertEquals(3, list.adapter?.count)
        // Picking a row finishes the query screen with a result, and feeding that result back
        // fills the register form's company field.
        list.performItemClick(null, 1, 1)
        assertTrue(q.isFinishing)
        shadowOf(reg).receiveResult(intent, shadowOf(q).resultCode, shadowOf(q).resultIntent)
        assertEquals("北京云帆科技有限公司", texts(reg)[0])
    }

    @Test
    fun queryCompanyShortKeywordEmptyResultAndBack() {
        val q = open(3, true)
        val search = q.findViewById<EditText>(R.id.search_edit_text)
        search.setText("科技")
        q.findViewById<View>(R.id.search_text_view).performClick()
        // A keyword shorter than five characters is rejected with a toast; back then asks for
        // confirmation, and cancelling keeps the screen open.
        assertEquals("公司名称不得少于5个字!", toast())
        q.onBackPressed()
        awaitDialog("公司名称最少5个字，确定要退出？")
        tap(dialog(), "取消")
        assertFalse(q.isFinishing)
        search.setText("不存在的公司")
        q.findViewById<View>(R.id.search_text_view).performClick()
        // With no results, a dialog offers the keyword itself as the company name; yes returns it
        // as COMPANY_VALUE.
        awaitDialog("未搜索到公司，是否使用'不存在的公司'作为公司名称？")
        assertEquals(0, q.findViewById<ListView>(R.id.list_view).adapter.count)
        tap(dialog(), "是")
        assertEquals("不存在的公司", shadowOf(q).resultIntent.getStringExtra("COMPANY_VALUE"))

        val q2 = open(3, true)
        q2.onBackPressed()
        // Exiting from the back dialog finishes with RESULT_CANCELED, so no company is returned.
        tap(dialog(), "退出")
        assertTrue(q2.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(q2).resultCode)
    }

    @Test
    fun resetPasswordLogsInWithNewPassword() {
        val a = open(2, true)
        fill(a, "13800138000")
        getCode(a); await()
        // Resetting uses moduleId "fpwd"; its fields are mobile, code, new password and
        // confirmation.
        assertEquals("fpwd", CrmStubServer.requests.last().second["moduleId"])
        fill(a, null, CrmStubServer.codes["13800138000"], "654321", "654321")
        confirm(a)
        assertLoggedIn(a, "654321")
        assertEquals("重置密码成功!", toast())
        assertEquals("654321", CrmStubServer.accounts["13800138000"])
    }

    @Test
    fun resetPasswordChecksHintAndUnregisteredOffersRegister() {
        val a = open(2, true)
        fill(a, "13800138000")
        getCode(a); await()
        fill(a, null, "", "p1", "p2")
        confirm(a)
        assertEquals("验证码不能为空", toast())
        fill(a, null, "000000")
        confirm(a)
        assertEquals("验证码不正确!", toast())
        fill(a, null, CrmStubServer.codes["13800138000"])
        confirm(a)
        assertEquals("确认新密码和密码不一致!", toast())
        // Empty code, wrong code and mismatched passwords are all caught before any reset request
        // reaches the server.
        assertTrue(CrmStubServer.requests.none { it.first == "pub/cz" })

        val b = open(2, true)
        fill(b, "13700137000")
        getCode(b)
        // An unregistered number offers registration instead; answering yes opens style 1.
        awaitDialog("此手机号未注册，是否去注册？")
        tap(dialog(), "是")
        assertStarts(b, LoginActivity::class.java, 1)
    }
}
