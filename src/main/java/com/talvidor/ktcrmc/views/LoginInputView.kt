/*
 * A vertical login form that builds one LoginInputItemView per model and a confirm button, with an
 * optional rich-text line under the button. setModelList replaces the models and rebuilds the
 * rows, keeping itemModelList and itemViewList in the same index order. Callbacks registered with
 * the bind methods are looked up at event time, so they can be set before or after the rows exist.
 * On confirm, every row first copies its text into its model, and the owner receives the model
 * list.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.viewmodels.LoginInputItemModel
import com.talvidor.ktcrmc.viewmodels.LoginInputItemStyle
import org.json.JSONObject

class LoginInputView : LinearLayout {

    /**
     * Index i of itemModelList matches index i of itemViewList once createItemViews has run.
     */
    private var itemModelList = mutableListOf<LoginInputItemModel>()
    private var itemViewList = mutableListOf<LoginInputItemView>()
    /**
     * Row height given to getPxi when building rows, and used unconverted by getViewHeight.
     */
    private var itemHeight = 80.0f

    private var contentLayout: LinearLayout? = null
    private var confirmButton: Button? = null
    private var confirmBottomRichTextView: LoginRichTextView? = null

    private var getVerificationCodeHandler: ((LoginInputItemModel) -> Unit)? = null
    private var clickInputItemHandler: ((LoginInputItemModel) -> Unit)? = null
    private var confirmHandler: ((MutableList<LoginInputItemModel>) -> Unit)? = null
    private var confirmBottomRichTextViewClickHandler: ((Int) -> Unit)? = null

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
        LayoutInflater.from(context).inflate(R.layout.login_input_view, this)
        this.contentLayout = this.findViewById(R.id.content_layout)
        this.confirmButton = this.findViewById(R.id.confirm_button)
        this.confirmBottomRichTextView = this.findViewById(R.id.confirm_bottom_rich_text_view)
        // Ending editing first writes each row's current text into its model before the list is
        // handed over.
        this.confirmButton?.setOnClickListener {
            endEditing()
            this.confirmHandler?.invoke(this.itemModelList)
        }
    }

    fun setModelList(modelList: List<LoginInputItemModel>) {
        // A new list holding the same model objects, so rows and callers share and update those
        // objects.
        this.itemModelList = modelList.toMutableList()
        createItemViews()
    }

    /**
     * Gives the row height sum plus a fixed 155 for the rest of the form, e.g. 3 items give 80 * 3
     * + 155 = 395.
     */
    fun getViewHeight(itemCount: Int): Float {
        return itemHeight * itemCount + 155
    }

    fun setConfirmTitle(title: String, bgStyle: Int = 1) {
        this.confirmButton?.text = title
        // Only 2 changes the background; 1 (the default) and any other value keep the inflated
        // one.
        if (bgStyle == 2) {
            this.confirmButton?.background =
                context.resources.getDrawable(R.drawable.login_input_confirm2_shape)
        }

    }

    fun addConfirmBottomRichText(textList: MutableList<Pair<String, Boolean>>) {
        this.confirmBottomRichTextView?.visibility = View.VISIBLE
        this.confirmBottomRichTextView?.setTextList(textList)
        // Passes the Int reported by the rich-text view to the handler registered at the time of
        // the click.
        this.confirmBottomRichTextView?.bindClick {
            this.confirmBottomRichTextViewClickHandler?.invoke(it)
        }
    }

    fun endEditing() {
        for (item in itemViewList) {
            item.endEditing()
        }
    }

    /**
     * The loop does not stop at the first match, so every model with this name gets the new value
     * and record.
     */
    fun setInputItemValue(name: String, value: String, recordValue: JSONObject? = null) {
        for (i in 0 until this.itemModelList.size) {
            if (name == this.itemModelList[i].name) {
                val item = this.itemModelList[i]
                item.value = value
                item.recordValue = recordValue
                this.itemModelList[i] = item
                // The guard covers calls made before the rows exist; re-running setModel shows the
                // new value in the matching row.
                if (this.itemViewList.size > i) {
                    this.itemViewList[i].setModel(item)
                }
            }
        }
    }

    fun bindGetVerificationCode(handler: (LoginInputItemModel) -> Unit) {
        this.getVerificationCodeHandler = handler
    }
    fun bindClickInputItem(handler: (LoginInputItemModel) -> Unit) {
        this.clickInputItemHandler = handler
    }
    fun bindConfirm(handler: (MutableList<LoginInputItemModel>) -> Unit) {
        this.confirmHandler = handler
    }
    fun bindConfirmBottomRichTextViewClick(handler: (Int) -> Unit) {
        this.confirmBottomRichTextViewClickHandler = handler
    }

    /**
     * Clears old rows first so repeated calls never leave stale views or extra entries in
     * itemViewList.
     */
    private fun createItemViews() {
        this.contentLayout?.removeAllViews()
        this.itemViewList.clear()
        for (i in 0 until this.itemModelList.size) {
            val model = this.itemModelList[i]
            val inputItem = LoginInputItemView(context)
            inputItem.setModel(model)
            val itemLayoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getPxi(this.itemHeight))
            this.contentLayout?.addView(inputItem, itemLayoutParams)
            this.itemViewList.add(inputItem)
            // Only these two styles forward events; the forwarding lambdas read the form's handler
            // when the row fires, not when the row is built.
            if (model.style == LoginInputItemStyle.PHONE_VALIDATE) {
                inputItem.bindGetVerificationCode {
                    this.getVerificationCodeHandler?.invoke(it)
                }
            } else if (model.style == LoginInputItemStyle.QUERY_RECORD) {
                inputItem.bindClick {
                    this.clickInputItemHandler?.invoke(it)
                }
            }
        }
    }

    /**
     * Converts through DeviceHelper.getPixel using this view's context.
     */
    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

}
