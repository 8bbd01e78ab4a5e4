/*
 * Inflates a one-line company row into itself, shows a model's customerName as its title, and lets
 * the owner give the final row of a list extra bottom padding.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.viewmodels.LoginQueryCompanyItemModel

class LoginQueryCompanyItemView : RelativeLayout {
    private var titleTextView: TextView?=null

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
        LayoutInflater.from(context).inflate(R.layout.login_query_company_item_view, this)

        // Looked up once so setModel needn't search the tree on every bind; if the layout lacks
        // this id it stays null and setModel changes nothing.
        titleTextView = findViewById(R.id.title_text_view)
    }

    fun setModel(model: LoginQueryCompanyItemModel) {
        titleTextView?.text = model.customerName
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

    // The last item gets extra bottom padding
    var isLast = false
        set(value) {
            // Setting false writes a bottom padding of 0, which replaces any bottom padding from
            // the layout, so a reused row loses the 15dp when it is no longer last.
            this.setPadding(paddingLeft, paddingTop, paddingRight, if (value) getPxi(15f) else 0)
            field = value
        }
}
