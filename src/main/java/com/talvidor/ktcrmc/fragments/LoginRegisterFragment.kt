/*
 * Builds the registration screen as a fragment. onCreateView inflates the layout and caches its
 * child views. It then fills in the header, the six-field input view and the two tappable guide
 * lines. Hosts wire up behaviour through the bind setters, each of which stores a callback that
 * the matching view event invokes, and they feed data back in with setCompanyInfo and
 * setVarCodeInfo. On confirm, the field values are checked in list order and collected into a map,
 * which is handed to the register callback.
 */
package com.talvidor.ktcrmc.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.parseJSONObject
import com.talvidor.ktcrmc.helpers.parseString
import com.talvidor.ktcrmc.helpers.toJSONObject
import com.talvidor.ktcrmc.viewmodels.LoginInputItemModel
import com.talvidor.ktcrmc.viewmodels.LoginInputItemStyle
import com.talvidor.ktcrmc.views.LoginInputView
import com.talvidor.ktcrmc.views.LoginRichTextView

import org.json.JSONObject

class LoginRegisterFragment : Fragment() {
    /**
     * Read only in initHeaderContent, so hideClose must be called before onCreateView runs; later
     * changes do not affect the close button.
     */
    private var isHideClose = false

    private var rootScrollView: ScrollView? = null
    private var topSpaceLayout: RelativeLayout? = null

    private var closeImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var inputView: LoginInputView? = null
    private var contactCustomerServiceView: LoginRichTextView? = null
    private var loginView: LoginRichTextView? = null
    private var bottomSpaceLayout: RelativeLayout? = null

    /**
     * Callbacks set by the bind methods. Each is invoked with a safe call, so an event with no
     * bound handler does nothing.
     */
    private var closeHandler: (() -> Unit)? = null
    private var getVerificationCodeHandler: ((String) -> Unit)? = null
    private var clickInputItemHandler: ((LoginInputItemModel) -> Unit)? = null
    private var registerHandler: ((Map<String, Any>) -> Unit)? = null
    private var contactCustomerServiceHandler: (() -> Unit)? = null
    private var loginHandler: (() -> Unit)? = null

    /**
     * Filled by setVarCodeInfo and compared against the entered varCode field on confirm.
     */
    private var realVarCode = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_register_login, container, false)
        // Views must be looked up first, because every init step below reaches them through these
        // nullable fields.
        initInjectViews(view)

        initRootScrollView()
        initHeaderContent()
        initInputView()
        initGuideText()
        return view
    }

    private fun initInjectViews(view: View?) {
        rootScrollView = view?.findViewById(R.id.root_scroll_view)
        topSpaceLayout = view?.findViewById(R.id.top_space_layout)
        closeImageView = view?.findViewById(R.id.close_image_view)
        titleTextView = view?.findViewById(R.id.title_text_view)
        inputView = view?.findViewById(R.id.input_view)
        contactCustomerServiceView = view?.findViewById(R.id.contact_customer_service_view)
        loginView = view?.findViewById(R.id.login_view)
        bottomSpaceLayout = view?.findViewById(R.id.bottom_space_layout)
    }

    private fun initRootScrollView() {
        rootScrollView?.setOnTouchListener(View.OnTouchListener { _, _ ->
            inputView?.endEditing()
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls while
            // editing ends.
            false;
        })
    }

    private fun initHeaderContent() {
        closeImageView?.visibility = if (isHideClose) View.GONE else View.VISIBLE
        closeImageView?.setOnClickListener {
            this.closeHandler?.invoke()
        }

        titleTextView?.text = "注册"
    }

    private fun initInputView() {
        inputView?.setModelList(getItemModelArray())
        inputView?.setConfirmTitle("注册")
        inputView?.bindGetVerificationCode {
            this.getVerificationCodeHandler?.invoke(it.value)
        }
        inputView?.bindClickInputItem {
            this.clickInputItemHandler?.invoke(it)
        }
        inputView?.bindConfirm {
            // 验证注册信息
            val paramMap = mutableMapOf<String, Any>()
            // Items arrive in getItemModelArray order. The first empty field stops registration
            // with a hint, so the later checks only see non-empty values.
            for (item in it) {
                if (item.value.isEmpty()) {
                    HintHelper.showHint(requireContext(), item.title + "不能为空!")
                    return@bindConfirm
                }

                if (item.name == "varCode") {
                    if (item.value != this.realVarCode) {
                        HintHelper.showHint(requireContext(), item.title + "不正确!")
                        return@bindConfirm
                    }
                }
                // This works only because password comes before confirmPassword in the list, so
                // its value is already in paramMap. For example, password "abc" with confirmation
                // "abd" shows the mismatch hint and registers nothing.
                if (item.name == "confirmPassword") {
                    val password =
                        if (paramMap["password"] != null) paramMap["password"].toString() else ""
                    if (item.value != password) {
                        HintHelper.showHint(requireContext(), item.title + "和密码不一致!")
                        return@bindConfirm
                    }
                    // Skips storing confirmPassword, so the map carries the password only once.
                    continue
                }
                // A company picked from a query result carries a record, and its non-empty
                // customerId is sent alongside the name. A name that was only typed sends just
                // customerName.
                if (item.name == "customerName" && item.recordValue != null) {
                    val customerId = item.recordValue?.parseString("customerId") ?: ""
                    if (customerId.isNotEmpty()) {
                        paramMap["customerId"] = customerId
                    }
                }

                paramMap[item.name] = item.value
            }

            // Reached only if every field passed. The map holds customerName, name, mobile,
            // varCode and password, plus customerId when a record supplied one.
            this.registerHandler?.invoke(paramMap)
        }
    }

    private fun initGuideText() {
        contactCustomerServiceView?.setTextList(
            listOf(Pair("如果需要咨询，请点击", false), Pair("联系客服", true)),
            14f
        )
        contactCustomerServiceView?.bindClick {
            this.contactCustomerServiceHandler?.invoke()
        }

        loginView?.setTextList(listOf(Pair("如果已经拥有登录账号，请点击", false), Pair("去登录", true)), 14f)
        loginView?.bindClick {
            this.loginHandler?.invoke()
        }
    }

    private fun initSpaceLayout() {
        val screenHeight = DeviceHelper.getHeight(requireContext())
        val inputHeight = inputView?.getViewHeight(2) ?: 0f
        // Half of the screen height left over after the input view's height.
        val bottomSpaceHeight = (screenHeight - inputHeight) / 2

        bottomSpaceLayout?.layoutParams?.height = getPxi(bottomSpaceHeight)
    }

    /**
     * Defaults to hiding the close button.
     */
    fun hideClose(isHidden: Boolean = true) {
        this.isHideClose = isHidden
    }

    fun setCompanyInfo(info: String) {
        val obj = info.toJSONObject()
        // A JSON object with at least one key supplies the name, and the object itself becomes the
        // field's record. Otherwise the raw text becomes the name, but only when it is at least
        // five characters long.
        if (obj.keys().hasNext()) {
            val customerName = obj.parseString("customerName")
            inputView?.setInputItemValue("customerName", customerName, obj)
        } else {
            if (info.length >= 5) {
                inputView?.setInputItemValue("customerName", info)
            }
        }
    }

    fun setVarCodeInfo(info: JSONObject) {
        // Stores the code for the comparison on confirm. When the nested data object has keys, it
        // also prefills the company (with data as its record) and the name.
        this.realVarCode = info.parseString("varCode")
        val data = info.parseJSONObject("data")
        if (data.keys().hasNext()) {
            val customerName = data.parseString("customerName")
            val name = data.parseString("name")
            inputView?.setInputItemValue("customerName",customerName,data)
            inputView?.setInputItemValue("name",name)
        }
    }

    fun bindClose(handler: () -> Unit) {
        this.closeHandler = handler
    }

    fun bindGetVerificationCode(handler: (String) -> Unit) {
        this.getVerificationCodeHandler = handler
    }

    fun bindClickInputItem(handler: (LoginInputItemModel) -> Unit) {
        this.clickInputItemHandler = handler
    }

    fun bindRegister(handler: (Map<String, Any>) -> Unit) {
        this.registerHandler = handler
    }

    fun bindContactCustomerService(handler: () -> Unit) {
        this.contactCustomerServiceHandler = handler
    }

    fun bindLogin(handler: () -> Unit) {
        this.loginHandler = handler
    }

    /**
     * The order matters: confirm validation walks this list and compares confirmPassword against
     * the password stored just before it.
     */
    private fun getItemModelArray(): List<LoginInputItemModel> {
        val list = mutableListOf<LoginInputItemModel>()
        list.add(
            LoginInputItemModel(
                "公司名称",
                "customerName",
                "请查询公司或输入公司全称",
                LoginInputItemStyle.QUERY_RECORD
            )
        )
        list.add(LoginInputItemModel("姓名", "name"))
        list.add(LoginInputItemModel("手机号", "mobile", null, LoginInputItemStyle.PHONE_VALIDATE))
        list.add(LoginInputItemModel("验证码", "varCode"))
        list.add(LoginInputItemModel("密码", "password", null, LoginInputItemStyle.PASSWORD))
        list.add(LoginInputItemModel("确认密码", "confirmPassword", null, LoginInputItemStyle.PASSWORD))
        return list
    }

    /**
     * Converts a dp value to whole pixels through DeviceHelper. It needs an attached context
     * because it uses requireContext.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(requireContext(), dpValue)
    }
}
