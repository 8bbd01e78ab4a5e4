/*
 * A single login form row: a title, an editable value and, depending on the model's style, either
 * a verification-code button with a 60-tick countdown or a tap mask that turns the row into a
 * selector. setModel binds a LoginInputItemModel to the inflated views and picks the behaviour
 * from its style. endEditing copies the typed text back into that model, so callers read input
 * from the model rather than from the view. Owners register callbacks through
 * bindGetVerificationCode and bindClick; the listeners look these up only when clicked, so binding
 * may come before or after setModel.
 */
package com.talvidor.ktcrmc.views

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.helpers.PatternMatchHelper
import com.talvidor.ktcrmc.viewmodels.LoginInputItemModel
import com.talvidor.ktcrmc.viewmodels.LoginInputItemStyle
import java.util.Timer
import java.util.TimerTask

@SuppressLint("ViewConstructor")
class LoginInputItemView : RelativeLayout {

    /**
     * The model last passed to setModel; endEditing writes into it, and it stays null until
     * setModel is called.
     */
    private var model: LoginInputItemModel? = null

    private var titleTextView: TextView? = null
    private var valueEditText: EditText? = null
    private var getVerificationCodeTextView: TextView? = null
    private var maskView: View? = null

    /**
     * Called only after the phone number passes validation; the countdown starts right after it
     * returns.
     */
    private var getVerificationCodeHandler: ((LoginInputItemModel) -> Unit)? = null
    private var clickHandler: ((LoginInputItemModel) -> Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        // Inflates into this view itself, so the lookups below find children of this row.
        LayoutInflater.from(context).inflate(R.layout.login_input_item_view, this)
        this.titleTextView = this.findViewById(R.id.title_text_view)
        this.valueEditText = this.findViewById(R.id.value_edit_text)
        this.getVerificationCodeTextView = this.findViewById(R.id.get_verification_code_text_view)
        this.maskView = this.findViewById(R.id.mask_view)
    }

    /**
     * May be called again on the same view; each listener is replaced rather than added, but input
     * type, visibility and enabled state are only ever set, never reset.
     */
    fun setModel(model: LoginInputItemModel) {
        this.model = model
        this.titleTextView?.text = model.title
        this.valueEditText?.hint = model.placeholder
        this.valueEditText?.setText(model.value)
        if (model.style == LoginInputItemStyle.PASSWORD) {
            this.valueEditText?.inputType =
                InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
        }
        // Any editor action, such as the keyboard's done key, ends editing and is reported as
        // handled.
        this.valueEditText?.setOnEditorActionListener { view, actionId, event ->
            endEditing()
            true
        }
        if (model.style == LoginInputItemStyle.PHONE_VALIDATE) {
            this.valueEditText?.inputType = InputType.TYPE_CLASS_PHONE
            this.getVerificationCodeTextView?.visibility = View.VISIBLE
            this.getVerificationCodeTextView?.text = "获取验证码"
            this.getVerificationCodeTextView?.setOnClickListener {
                // Runs before the check so that model.value holds the text currently in the field,
                // not the value from the last setModel.
                endEditing()
                if (!PatternMatchHelper.matchMobilePhoneNumber(model.value)) {
                    HintHelper.showHint(context, "手机号格式不正确!")
                    return@setOnClickListener
                }
                this.getVerificationCodeHandler?.invoke(model)
                startCountDown()
            }
        } else if (model.style == LoginInputItemStyle.QUERY_RECORD) {
            // The field cannot be typed into; the visible mask takes the taps and passes the model
            // to clickHandler instead.
            this.valueEditText?.isEnabled = false
            this.maskView?.visibility = View.VISIBLE
            this.maskView?.setOnClickListener {
                this.clickHandler?.invoke(model)
            }
        }
    }

    fun startEditing() {
        this.valueEditText?.requestFocus()
    }

    fun endEditing() {
        this.valueEditText?.clearFocus()
        val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(this.windowToken, 0)
        // An empty string is stored when the field or its text is missing, so model.value is never
        // set to null here.
        model?.value = this.valueEditText?.text?.toString() ?: ""
    }

    fun bindGetVerificationCode(handler: (LoginInputItemModel) -> Unit) {
        this.getVerificationCodeHandler = handler
    }

    fun bindClick(handler: (LoginInputItemModel) -> Unit) {
        this.clickHandler = handler
    }

    private var countDown = 0
    /**
     * Each tick shows the current count and then decrements it. Starting at 60, ticks show "60s"
     * down to "1s"; the 60th tick brings the count to 0, restores the label and colour, re-enables
     * the button and cancels the timer.
     */
    @SuppressLint("HandlerLeak")
    private fun startCountDown() {
        // Disabled for the whole countdown so a second tap cannot start another timer on the same
        // counter.
        this.getVerificationCodeTextView?.isEnabled = false
        countDown = 60
        val timer = Timer()
        // Created on the thread that runs the click listener, so handleMessage updates the views
        // on that thread's looper.
        val handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                this@LoginInputItemView.getVerificationCodeTextView?.text = "${countDown}s"
                this@LoginInputItemView.getVerificationCodeTextView?.setTextColor(this@LoginInputItemView.context.resources.getColor(R.color.normal_gray_text_color))
                countDown--
                if (countDown <= 0) {
                    this@LoginInputItemView.getVerificationCodeTextView?.text = "获取验证码"
                    this@LoginInputItemView.getVerificationCodeTextView?.setTextColor(this@LoginInputItemView.context.resources.getColor(R.color.normal_operation_color))
                    this@LoginInputItemView.getVerificationCodeTextView?.isEnabled = true
                    timer.cancel()
                }
            }
        }
        val timerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer's own thread and only posts a message; all view changes happen
                // in the handler.
                handler.sendEmptyMessage(0)
            }
        }
        // No initial delay, then one tick each second.
        timer.schedule(timerTask, 0, 1000)
    }

}
