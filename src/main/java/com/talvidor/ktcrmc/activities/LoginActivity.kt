/*
 * Hosts one of four authentication screens (login, registration, password reset or company
 * search), chosen from the launching intent's extras, and wires that screen's fragment to handler
 * lambdas that run network calls and navigation. onCreate reads the extras first, then builds the
 * single fragment for the chosen style, binds its callbacks and keeps a reference so that server
 * responses can be pushed back into it. Secondary screens open as new instances of this same
 * activity with the nested flag set, which changes what close, back and the login or register
 * links do. The company search instance returns its choice through setResult, and onActivityResult
 * forwards it to the registration fragment.
 */
package com.talvidor.ktcrmc.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.fragments.LoginLoginFragment
import com.talvidor.ktcrmc.fragments.LoginQueryCompanyFragment
import com.talvidor.ktcrmc.fragments.LoginRegisterFragment
import com.talvidor.ktcrmc.fragments.LoginResetPasswordFragment
import com.talvidor.ktcrmc.helpers.HTTPRequestHelper
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.LoginHelper
import com.talvidor.ktcrmc.helpers.SharedPreferencesHelper
import com.talvidor.ktcrmc.helpers.URLHelper
import com.talvidor.ktcrmc.helpers.parseBoolean
import com.talvidor.ktcrmc.helpers.parseInt
import com.talvidor.ktcrmc.helpers.parseJSONArray
import com.talvidor.ktcrmc.helpers.parseOptString
import com.talvidor.ktcrmc.helpers.toJSONList
import com.talvidor.ktcrmc.viewmodels.LoginInputItemModel
import com.talvidor.ktcrmc.viewmodels.LoginQueryCompanyItemModel
import com.talvidor.ktcrmc.widgets.AlertDialog
import com.talvidor.ktcrmc.widgets.WaitingDialog

import org.json.JSONObject

class LoginActivity : FragmentActivity() {

    companion object {
        /**
         * Carries the search result back to the caller: either the typed keyword as plain text or
         * a selected company's JSON object serialized with toString.
         */
        const val INTENT_EXTRA_BACK_PASS_COMPANY_VALUE = "COMPANY_VALUE"
        /**
         * This extra is an integer, not the enum: 1 selects REGISTER, 2 RESET_PASSWORD and 3
         * QUERY_COMPANY. A value of 0, a missing extra or any other value leaves LOGIN.
         */
        const val INTENT_EXTRA_VIEW_STYLE = "VIEW_STYLE"
        const val INTENT_EXTRA_IS_LOGIN_ENTER = "IS_LOGIN_ENTER"
        const val INTENT_EXTRA_QUERY_KEYWORD = "QUERY_KEYWORD"

        /**
         * This is the only request code that onActivityResult handles. It is used when the
         * registration screen opens company search.
         */
        const val REQUEST_CODE_QUERY_COMPANY = 201
    }

    enum class LoginViewStyle { LOGIN, REGISTER, RESET_PASSWORD, QUERY_COMPANY }

    private var viewStyle = LoginViewStyle.LOGIN
    /**
     * True when another screen of this activity opened this instance. Close and the login or
     * register links then just go back instead of launching new screens, and back skips the
     * double-press exit.
     */
    private var isLoginEnter: Boolean = false
    /**
     * Initial text for the company search box, taken from the registration form's current value.
     * It is empty when the extra is missing.
     */
    private var queryKeyword: String = ""

    /**
     * Only the fragment that matches viewStyle is created, so the other three stay null and the
     * safe calls that push data into them do nothing.
     */
    private var loginFragment: LoginLoginFragment? = null
    private var registerFragment: LoginRegisterFragment? = null
    private var resetPasswordFragment: LoginResetPasswordFragment? = null
    private var queryCompanyFragment: LoginQueryCompanyFragment? = null

    /**
     * Time of the last back press in milliseconds, where 0 means no press has been recorded yet.
     */
    private var backKeyDownTime: Long = 0

    /**
     * On the root instance, close opens MainActivity and finishes this screen; on a nested
     * instance it just goes back. The trailing Unit fixes each handler lambda's return type to
     * Unit.
     */
    private val closeHandler = {
        if (isLoginEnter) onBackPressed()
        else {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }

        Unit
    }

    /**
     * Shows a waiting dialog until LoginHelper reports back. Success replaces this screen with
     * MainActivity. Failure shows the message and overwrites the stored login parameters with an
     * empty map.
     */
    private var loginHandler = { input: Map<String, Any> ->
        val waitingDialog = WaitingDialog(this)
        LoginHelper.login(this, input) { success, msg ->
            waitingDialog.dismiss()
            if (success) {
                val intent = Intent(this, MainActivity::class.java)
                startActivity(intent)
                finish()
            } else {
                HintHelper.showHint(this, msg)
                SharedPreferencesHelper.putLoginParam(this, mapOf())
            }
        }

        Unit
    }

    /**
     * Opens a new nested instance in RESET_PASSWORD style (extra 2). The registration prompt for
     * an already registered number also uses it.
     */
    private var retrievePasswordHandler = {
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra(INTENT_EXTRA_VIEW_STYLE, 2)
        intent.putExtra(INTENT_EXTRA_IS_LOGIN_ENTER, true)
        startActivity(intent)

        Unit
    }

    /**
     * Places a call only when PermissionHelper's check returns true; otherwise nothing happens
     * here. ACTION_CALL places the call directly rather than opening the dialer.
     */
    private val contactCustomerServiceHandler = {
        if (PermissionHelper.checkCallPhonePermission(this, 0)) {
            val intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:4000000000")
            startActivity(intent)
        }

        Unit
    }

    private val loginRegisterHandler = {
        if (isLoginEnter) onBackPressed()
        else {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra(INTENT_EXTRA_VIEW_STYLE, 1)
            intent.putExtra(INTENT_EXTRA_IS_LOGIN_ENTER, true)
            startActivity(intent)
        }

        Unit
    }

    /**
     * The registration and reset screens share this handler. moduleId is chosen from viewStyle
     * ("reg" or "fpwd") and is left out in any other style.
     */
    private val getVerificationCodeHandler = { phoneNumber: String ->
        val input = mutableMapOf<String, Any>()
        input["mobile"] = phoneNumber
        if (viewStyle == LoginViewStyle.REGISTER) {
            input["moduleId"] = "reg"
        } else if (viewStyle == LoginViewStyle.RESET_PASSWORD) {
            input["moduleId"] = "fpwd"
        }

        val waitingDialog = WaitingDialog(this)
        HTTPRequestHelper.request(URLHelper.getVerificationCode, input) { success, data ->
            waitingDialog.dismiss()
            if (success && data.parseBoolean("success")) {
                // A successful response can still mean the number is in the wrong state. Type 1
                // during registration, or type 3 during reset, stops here with a prompt that
                // offers the other flow, and the fragment gets no code info.
                val type = data.parseInt("type")
                if (viewStyle == LoginViewStyle.REGISTER) {
                    if (type == 1) {
                        val dialog = AlertDialog(this, "提醒", "此手机号已注册，是否找回密码？")
                        dialog.addCancel("否") { }
                        dialog.addAction("是") { retrievePasswordHandler() }
                        dialog.show()

                        return@request
                    }

                    registerFragment?.setVarCodeInfo(data)
                } else if (viewStyle == LoginViewStyle.RESET_PASSWORD) {
                    if (type == 3) {
                        val dialog =
                            AlertDialog(this, "提醒", "此手机号未注册，是否去注册？")
                        dialog.addCancel("否") { }
                        dialog.addAction("是") {
                            val intent = Intent(this, LoginActivity::class.java)
                            intent.putExtra(INTENT_EXTRA_VIEW_STYLE, 1)
                            intent.putExtra(INTENT_EXTRA_IS_LOGIN_ENTER, true)
                            startActivity(intent)
                        }
                        dialog.show()

                        return@request
                    }

                    resetPasswordFragment?.setVarCodeInfo(data)
                }
            } else {
                // This branch covers both a failed request and a false success flag. It falls back
                // to a fixed message when the response has no msg.
                HintHelper.showHint(this, data.parseOptString("msg") ?: "验证码获取失败，请稍后再试！")
            }
        }

        Unit
    }

    /**
     * Only the customerName field reacts. It opens company search for a result and seeds the
     * search with the field's current value.
     */
    private val registerClickInputItemHandler = { itemModel: LoginInputItemModel ->
        if (itemModel.name == "customerName") {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra(INTENT_EXTRA_VIEW_STYLE, 3)
            intent.putExtra(INTENT_EXTRA_IS_LOGIN_ENTER, true)
            intent.putExtra(INTENT_EXTRA_QUERY_KEYWORD, itemModel.value)
            startActivityForResult(intent, REQUEST_CODE_QUERY_COMPANY)
        }

        Unit
    }

    /**
     * After a successful registration, logs straight in by passing the same mobile and password to
     * loginHandler. A missing key becomes an empty string.
     */
    private val registerRegisterHandler = { input: Map<String, Any> ->
        val waitingDialog = WaitingDialog(this)
        HTTPRequestHelper.request(URLHelper.register, input) { success, data ->
            waitingDialog.dismiss()
            if (success && data.parseBoolean("success")) {
                HintHelper.showHint(this, "注册成功!")

                val loginInfo = mutableMapOf<String, Any>()
                loginInfo["mobile"] = input["mobile"] ?: ""
                loginInfo["password"] = input["password"] ?: ""
                loginHandler(loginInfo)
            } else {
                HintHelper.showHint(this, data.parseOptString("msg") ?: "注册失败!")
            }
        }

        Unit
    }

    private val registerLoginHandler = {
        if (isLoginEnter) onBackPressed()
        else {
            val intent = Intent(this, LoginActivity::class.java)
            intent.putExtra(INTENT_EXTRA_IS_LOGIN_ENTER, true)
            startActivity(intent)
        }

        Unit
    }

    private val resetPasswordBackHandler = {
        onBackPressed()

        Unit
    }

    /**
     * Follows the same pattern as registration: on success, the new password is used at once to
     * log in through loginHandler.
     */
    private val resetPasswordResetPasswordHandler = { input: Map<String, Any> ->
        val waitingDialog = WaitingDialog(this)
        HTTPRequestHelper.request(URLHelper.resetPassword, input) { success, data ->
            waitingDialog.dismiss()
            if (success && data.parseBoolean("success")) {
                HintHelper.showHint(this, "重置密码成功!")

                val loginInfo = mutableMapOf<String, Any>()
                loginInfo["mobile"] = input["mobile"] ?: ""
                loginInfo["password"] = input["password"] ?: ""
                loginHandler(loginInfo)
            } else {
                HintHelper.showHint(this, data.parseOptString("msg") ?: "重置密码失败!")
            }
        }

        Unit
    }

    /**
     * Returns the keyword as the company value only when it has at least 5 characters. Shorter
     * input asks for confirmation. Leaving then calls the superclass back handling directly, which
     * bypasses this activity's onBackPressed (that would route back here again). It also sets no
     * result, so the caller sees a cancel and ignores it.
     */
    private var queryCompanyBackHandler = {
        val keyword = queryCompanyFragment?.getQueryKeyword() ?: ""
        if (keyword.length >= 5) {
            val intent = Intent()
            intent.putExtra(INTENT_EXTRA_BACK_PASS_COMPANY_VALUE, keyword)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            val dialog = AlertDialog(this, "提示", "公司名称最少5个字，确定要退出？")
            dialog.addCancel("取消") { }
            dialog.addAction("退出") { super.onBackPressed() }
            dialog.show()
        }

        Unit
    }

    /**
     * Rejects keywords shorter than 5 characters before any request is sent. The response's data
     * array is mapped to item models without checking the success flag.
     */
    private val queryCompanyQueryHandler = { keyword: String ->
        if (keyword.length >= 5) {
            val input = mutableMapOf<String, Any>()
            input["customerName"] = keyword
            val waitingDialog = WaitingDialog(this)
            HTTPRequestHelper.request(
                URLHelper.companyQuery,
                input
            ) { success, data ->
                waitingDialog.dismiss()
                val modelList = data.parseJSONArray("data").toJSONList().map {
                    LoginQueryCompanyItemModel(it)
                }

                // When nothing matches, the dialog offers to use the keyword itself. Accepting
                // goes through queryCompanyBackHandler, whose 5-character check has already passed
                // here, so it returns the keyword and finishes. The empty list is still handed to
                // the fragment.
                if (modelList.isEmpty()) {
                    val dialog = AlertDialog(this, "提醒", "未搜索到公司，是否使用'$keyword'作为公司名称？")
                    dialog.addCancel("否") { }
                    dialog.addAction("是") { queryCompanyBackHandler() }
                    dialog.show()
                }

                queryCompanyFragment?.setModelList(modelList)
            }
        } else {
            HintHelper.showHint(this, "公司名称不得少于5个字!")
        }

        Unit
    }

    /**
     * A picked company is returned as its JSON text, unlike the plain keyword from the back path,
     * so setCompanyInfo receives either form.
     */
    private val queryCompanySelectCompanyHandler = { model: JSONObject ->
        val intent = Intent()
        intent.putExtra(INTENT_EXTRA_BACK_PASS_COMPANY_VALUE, model.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()

        Unit
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // initEnterData must run before initFragment, because the fragment that gets built and the
        // search keyword both come from the intent extras that it reads.
        initInjectViews()
        initEnterData()
        initFragment()
    }

    private fun initEnterData() {
        when (intent.getIntExtra(INTENT_EXTRA_VIEW_STYLE, 0)) {
            1 -> viewStyle = LoginViewStyle.REGISTER
            2 -> viewStyle = LoginViewStyle.RESET_PASSWORD
            3 -> viewStyle = LoginViewStyle.QUERY_COMPANY
        }

        isLoginEnter = intent.getBooleanExtra(INTENT_EXTRA_IS_LOGIN_ENTER, false)

        queryKeyword = intent.getStringExtra(INTENT_EXTRA_QUERY_KEYWORD) ?: ""
    }

    private fun initFragment() {
        val fragment = when (viewStyle) {
            LoginViewStyle.LOGIN -> createLoginFragment()
            LoginViewStyle.REGISTER -> createRegisterFragment()
            LoginViewStyle.RESET_PASSWORD -> createResetPasswordFragment()
            LoginViewStyle.QUERY_COMPANY -> createQueryCompanyFragment()
        }

        // Replaces a fragment restored after recreation, whose handlers are not bound.
        supportFragmentManager.beginTransaction().replace(R.id.content_frame_layout, fragment).commit()
    }

    /**
     * Each factory stores the new fragment in its field so that later responses can reach it, and
     * binds every callback before the fragment is committed.
     */
    private fun createLoginFragment(): Fragment {
        loginFragment = LoginLoginFragment()

        loginFragment?.bindClose(closeHandler)
        loginFragment?.bindLogin(loginHandler)
        loginFragment?.bindForgotPassword(retrievePasswordHandler)
        loginFragment?.bindContactCustomerService(contactCustomerServiceHandler)
        loginFragment?.bindRegister(loginRegisterHandler)

        return loginFragment!!
    }

    private fun createRegisterFragment(): Fragment {
        registerFragment = LoginRegisterFragment()

        registerFragment?.bindClose(closeHandler)
        registerFragment?.bindGetVerificationCode(getVerificationCodeHandler)
        registerFragment?.bindClickInputItem(registerClickInputItemHandler)
        registerFragment?.bindRegister(registerRegisterHandler)
        registerFragment?.bindContactCustomerService(contactCustomerServiceHandler)
        registerFragment?.bindLogin(registerLoginHandler)

        return registerFragment!!
    }

    private fun createResetPasswordFragment(): Fragment {
        resetPasswordFragment = LoginResetPasswordFragment()

        resetPasswordFragment?.bindBack(resetPasswordBackHandler)
        resetPasswordFragment?.bindGetVerificationCode(getVerificationCodeHandler)
        resetPasswordFragment?.bindResetPassword(resetPasswordResetPasswordHandler)

        return resetPasswordFragment!!
    }

    private fun createQueryCompanyFragment(): Fragment {
        queryCompanyFragment = LoginQueryCompanyFragment()

        queryCompanyFragment?.bindBack(queryCompanyBackHandler)
        queryCompanyFragment?.bindQuery(queryCompanyQueryHandler)
        queryCompanyFragment?.bindSelectCompany(queryCompanySelectCompanyHandler)
        // The keyword is set before commit so the search box starts with the registration form's
        // value.
        queryCompanyFragment?.setQueryKeyword(queryKeyword)

        return queryCompanyFragment!!
    }

    /**
     * The result is ignored unless the search returned RESULT_OK with a value. registerFragment is
     * null outside REGISTER style, so in that case the value is dropped.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_QUERY_COMPANY ->
                if (resultCode != Activity.RESULT_OK) return
                else {
                    val companyValue =
                        data?.getStringExtra(INTENT_EXTRA_BACK_PASS_COMPANY_VALUE) ?: return
                    registerFragment?.setCompanyInfo(companyValue)
                }
        }
    }

    override fun onBackPressed() {
        // A nested company search routes back through the keyword check instead of closing
        // directly.
        if (isLoginEnter && viewStyle == LoginViewStyle.QUERY_COMPANY) {
            queryCompanyBackHandler()
        } else if (isLoginEnter) {
            super.onBackPressed()
        } else {
            // A second press within 2 seconds sends the task to the background
            if (backKeyDownTime == 0L || System.currentTimeMillis() - backKeyDownTime > 2000) {
                backKeyDownTime = System.currentTimeMillis()
                HintHelper.showHint(this, "再次点击关闭")
            } else {
                backKeyDownTime = System.currentTimeMillis()
                moveTaskToBack(true)
            }
        }
    }

    private fun initInjectViews() {

    }

}
