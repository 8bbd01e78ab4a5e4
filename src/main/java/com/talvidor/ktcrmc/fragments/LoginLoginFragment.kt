/*
 * Login screen that builds a mobile and password form, checks it and passes the entered values to
 * callbacks set by its host. onCreateView finds the views, then wires the close button, the input
 * form and the two guide links. Each click calls a handler field through a null-safe call, so an
 * unbound action does nothing. isHideClose is read only while the views are found, so hideClose
 * must be called before the view is created. The bind methods can be called at any time, because
 * handlers are looked up when the click happens.
 */
package com.talvidor.ktcrmc.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.SharedPreferencesHelper
import com.talvidor.ktcrmc.viewmodels.LoginInputItemModel
import com.talvidor.ktcrmc.viewmodels.LoginInputItemStyle
import com.talvidor.ktcrmc.views.LoginInputView
import com.talvidor.ktcrmc.views.LoginRichTextView

class LoginLoginFragment() : Fragment() {

    private var rootLayout: ConstraintLayout? = null

    /**
     * Applied once in initInjectViews; changing it after the view exists does not affect the close
     * icon.
     */
    private var isHideClose = false

    private var closeHandler: (() -> Unit)? = null
    private var loginHandler: ((params: Map<String, Any>) -> Unit)? = null
    private var forgotPasswordHandler: (() -> Unit)? = null
    private var contactCustomerServiceHandler: (() -> Unit)? = null
    private var registerHandler: (() -> Unit)? = null

    private var closeImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var inputView: LoginInputView? = null
    private var contactCustomerServiceView: LoginRichTextView? = null
    private var registerView: LoginRichTextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_login_login, container, false)


        // This must run first, because every later init step uses the view fields it assigns. Each
        // step skips its work through ?. if a view id is not found.
        initInjectViews(view)

        initRootLayout()

        initHeaderContent()

        initInputView()

        initGuideText()

        return view
    }

    private fun initInjectViews(view: View) {
        rootLayout = view.findViewById(R.id.root_layout)
        closeImageView = view.findViewById(R.id.close_image_view)
        titleTextView = view.findViewById(R.id.title_text_view)
        inputView = view.findViewById(R.id.input_view)
        contactCustomerServiceView = view.findViewById(R.id.contact_customer_service_view)
        registerView = view.findViewById(R.id.register_view)

        closeImageView?.visibility = if (isHideClose) View.GONE else View.VISIBLE

    }

    /**
     * 初始化根布局
     */
    private fun initRootLayout() {
        rootLayout?.setOnClickListener {
            // Tapping empty space in the root layout ends editing in the input form.
            inputView?.endEditing()
        }
    }

    /**
     * 初始化顶部内容
     */
    private fun initHeaderContent() {

        titleTextView?.text = "登录"

        closeImageView?.setOnClickListener {
            closeHandler?.invoke()
        }

    }

    /**
     * 初始化输入框
     */
    private fun initInputView() {
        inputView?.setModelList(getItemModelArray())

        inputView?.setConfirmTitle("登录")
        inputView?.addConfirmBottomRichText(mutableListOf(
            Pair("如果记不清楚密码，请点击", false),
            Pair("找回密码", true)
        ))

        // Checks items in list order and stops at the first empty value. With mobile filled and
        // password empty, the hint reads 密码不能为空 and loginHandler is not called.
        inputView?.bindConfirm {

            val paramsMap = mutableMapOf<String, Any>()

            val iterator = it.listIterator()

            while (iterator.hasNext()) {
                val item = iterator.next()

                if (item.value.isEmpty()) {
                    HintHelper.showHint(requireContext(), item.title + "不能为空")
                    return@bindConfirm
                }

                // Keys are the item names, mobile and password; a repeated name would keep its
                // last value.
                paramsMap[item.name] = item.value

            }

            loginHandler?.invoke(paramsMap)

        }

        // The rich text under the confirm button acts as the forgot-password link.
        inputView?.bindConfirmBottomRichTextViewClick {
            forgotPasswordHandler?.invoke()
        }

    }

    /**
     * 初始化引导文本
     */
    private fun initGuideText() {
        contactCustomerServiceView?.setTextList(
            listOf(
                Pair("如果需要咨询，请点击", false),
                Pair("联系客服", true)
            ), 14f
        )
        contactCustomerServiceView?.bindClick {
            contactCustomerServiceHandler?.invoke()
        }

        registerView?.setTextList(
            listOf(
                Pair("如果还没有登录账号，请点击", false),
                Pair("我要注册", true)
            ), 14f
        )

        registerView?.bindClick {
            registerHandler?.invoke()
        }

    }

    /**
     * Hides by default; call it before the fragment's view is created.
     */
    fun hideClose(isHidden: Boolean = true) {
        isHideClose = isHidden
    }

    fun bindClose(handler: () -> Unit) {
        closeHandler = handler
    }

    fun bindLogin(handler: (params: Map<String, Any>) -> Unit) {
        loginHandler = handler
    }

    fun bindForgotPassword(handler: () -> Unit) {
        forgotPasswordHandler = handler
    }

    fun bindContactCustomerService(handler: () -> Unit) {
        contactCustomerServiceHandler = handler
    }

    fun bindRegister(handler: () -> Unit) {
        registerHandler = handler
    }

    /**
     * 登录的数组
     */
    private fun getItemModelArray(): MutableList<LoginInputItemModel> {

        // The last saved login parameters, read each time the form is built; the result may be
        // null.
        val lastLoginParam = SharedPreferencesHelper.getLoginParam(requireContext())

        val array = mutableListOf<LoginInputItemModel>()

        array.add(LoginInputItemModel("手机号", "mobile").also {
            // Fills the field from the saved value under the item's name, or leaves it empty when
            // nothing was saved.
            it.value = lastLoginParam?.get(it.name)?.toString() ?: ""
        })

        array.add(
            LoginInputItemModel("密码", "password", null, LoginInputItemStyle.PASSWORD).also {
                it.value = lastLoginParam?.get(it.name)?.toString() ?: ""
            })

        return array
    }

}
