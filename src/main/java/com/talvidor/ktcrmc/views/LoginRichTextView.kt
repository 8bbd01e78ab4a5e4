/*
 * Builds a row of text segments inside the inflated content_layout, one TextView per segment; link
 * segments get the operation colour, 5dp side margins and a click listener. A caller fills it with
 * setTextList and registers a callback with bindClick, in either order, because each listener
 * reads clickHandler only when tapped.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R

class LoginRichTextView : RelativeLayout {
    private var contentLayout: LinearLayout?=null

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
        LayoutInflater.from(context).inflate(R.layout.login_rich_text_view, this)

        contentLayout = findViewById(R.id.content_layout)
    }

    // Each pair is a text segment and whether it is a clickable link
    fun setTextList(textList: List<Pair<String, Boolean>>, textSize: Float = 13f) {
        // Clearing first makes each call replace the previous segments instead of appending to
        // them.
        contentLayout?.removeAllViews()

        for (i in 0 until textList.size) {
            val item = textList[i]

            val textView = TextView(context)
            textView.text = item.first
            textView.setTextColor(resources.getColor(if (item.second) R.color.normal_operation_color else R.color.normal_gray_text_color,null))
            textView.textSize = textSize

            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            if (item.second) {
                lp.marginStart = getPxi(5f)
                lp.marginEnd = getPxi(5f)
            }
            contentLayout?.addView(textView, lp)

            if (item.second) {
                textView.setOnClickListener {
                    // Passes the segment's position in the whole list, not among links only: for
                    // [("Read ", false), ("Terms", true)] a tap on Terms passes 1. If bindClick
                    // was never called the tap does nothing.
                    clickHandler?.invoke(i)
                }
            }
        }
    }

    private var clickHandler: ((Int) -> Unit)? = null

    fun bindClick(handler: (Int) -> Unit) {
        clickHandler = handler
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
