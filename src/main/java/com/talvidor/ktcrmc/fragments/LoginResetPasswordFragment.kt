/*
 * Shows a four-field password-reset form and validates it before passing the entries to a handler
 * set by the host. The host registers callbacks through the bind methods and supplies the expected
 * verification code through setVarCodeInfo. onCreateView looks up the views first and then
 * configures them. Tapping back, asking for a code and a passing confirm are each forwarded to the
 * stored handler, and an unset handler makes that action do nothing.
 */
package com.talvidor.ktcrmc.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.parseString
import com.talvidor.ktcrmc.viewmodels.LoginInputItemModel
import com.talvidor.ktcrmc.viewmodels.LoginInputItemStyle
import com.talvidor.ktcrmc.views.LoginInputView

import org.json.JSONObject

class LoginResetPasswordFragment : Fragment() {

    private var rootLayout: ConstraintLayout? = null
    private var backLayout: LinearLayout? = null
    private var backTextView: TextView? = null
    private var titleTextView: TextView? = null
    private var inputView: LoginInputView? = null

    /**
     * Expected code that a typed verification code must equal. Until setVarCodeInfo runs it stays
     * empty, and since empty entries are rejected first, no code can pass then.
     */
    private var realVarCode: String = ""

    private var backHandler: (() -> Unit)? = null
    private var getVerificationCodeHandler: ((phone: String) -> Unit)? = null
    private var resetPasswordHandler: ((data: Map<String, Any>) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_reset_password_login, container, false)

        // Views must be looked up before the init steps, which reach them through the nullable
        // fields and silently skip any view that was not found.
        initInjectViews(view)
        initRootLayout()
        initTitleView()
        initInputView()

        return view
    }

    private fun initInjectViews(view: View) {

        rootLayout = view.findViewById(R.id.root_layout)
        backLayout = view.findViewById(R.id.back_layout)
        backTextView = view.findViewById(R.id.back_text_view)
        titleTextView = view.findViewById(R.id.title_text_view)
        inputView = view.findViewById(R.id.input_view)

    }

    private fun initRootLayout() {

        // Tapping the background ends editing in the input view.
        rootLayout?.setOnClickListener {

            inputView?.endEditing()

        }

    }

    private fun initTitleView() {

        backTextView?.text = "登录"
        titleTextView?.text = "重置密码"

        backLayout?.setOnClickListener {

            backHandler?.invoke()

        }

    }

    private fun initInputView() {

        inputView?.setModelList(getItemModelArray())
        inputView?.setConfirmTitle("重置密码", 2)

        inputView?.bindGetVerificationCode {

            getVerificationCodeHandler?.invoke(it.value)

        }

        inputView?.bindConfirm {

            // LinkedHashMap keeps submitted entries in field order, for example mobile, varCode,
            // password.
            val data = LinkedHashMap<String, Any>()

            // Fields are checked in order, and the first failure shows a hint built from that
            // field's title and returns, so the reset handler never runs.
            for (model in it) {

                if (model.value.isEmpty()) {

                    HintHelper.showHint(requireContext(), model.title + "不能为空")

                    return@bindConfirm

                } else if (model.name == "varCode" && model.value != realVarCode) {

                    // A matching code falls through to the final branch and is submitted with the
                    // other fields.
                    HintHelper.showHint(requireContext(), model.title + "不正确!")

                    return@bindConfirm

                } else if (model.name == "confirmPassword") {

                    // The confirmation is only checked against the password, not submitted
                    if (model.value != data["password"]?.toString() ?: "") {

                        // The password is read back from data, so this relies on the password
                        // field being visited earlier, as in getItemModelArray's order. Otherwise
                        // the confirmation is compared with an empty string and always fails,
                        // because empty entries were already rejected.
                        HintHelper.showHint(requireContext(), model.title + "和密码不一致!")

                        return@bindConfirm

                    }

                } else {

                    data[model.name] = model.value

                }

            }

            resetPasswordHandler?.invoke(data)

        }

    }

    fun setVarCodeInfo(info: JSONObject) {

        // Reads the expected code from the varCode key of the given object via parseString.
        realVarCode = info.parseString("varCode")

    }

    fun bindBack(handler: () -> Unit) {

        backHandler = handler

    }

    fun bindGetVerificationCode(handler: (phone: String) -> Unit) {

        getVerificationCodeHandler = handler

    }

    fun bindResetPassword(handler: (data: Map<String, Any>) -> Unit) {

        resetPasswordHandler = handler

    }

    private fun getItemModelArray(): List<LoginInputItemModel> {

        val array = ArrayList<LoginInputItemModel>()

        // Order matters here: password must come before confirmPassword for the match check in
        // initInputView.
        array.add(LoginInputItemModel("手机号", "mobile", null, LoginInputItemStyle.PHONE_VALIDATE))
        array.add(LoginInputItemModel("验证码", "varCode"))
        array.add(LoginInputItemModel("新密码", "password", null, LoginInputItemStyle.PASSWORD))
        array.add(LoginInputItemModel("确认新密码", "confirmPassword", null, LoginInputItemStyle.PASSWORD))

        return array
    }
}
