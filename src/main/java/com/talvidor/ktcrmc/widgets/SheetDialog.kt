/*
 * Builds a full-width sheet of stacked actions, each 50 dp tall, with a 0.5 dp horizontal divider
 * between neighbours. Tapping an action dismisses the sheet and runs that action's handler. The
 * handler given to bindCancel runs when the root view is tapped or the back key is pressed. Unlike
 * AlertDialog, this cancel handler is not tied to any button.
 */
package com.talvidor.ktcrmc.widgets

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R

class SheetDialog(context: Context) : Dialog(context, R.style.normal_dialog_style) {

    private var cancelHandler: (() -> Unit)? = null
    private var contentLayout: LinearLayout? = null

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.sheet_dialog_layout, null)
        contentLayout = rootView.findViewById(R.id.content_layout)
        rootView.setOnClickListener { dismiss(); cancelHandler?.invoke() }
        setContentView(rootView, ViewGroup.LayoutParams(DeviceHelper.getWidthPixels(context), ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun addAction(text: String, clickHandler: () -> Unit) {
        // Only actions after the first get a divider above them, since the count is zero before
        // the first add.
        if ((contentLayout?.childCount ?: 0) > 0) {
            val splitView = View(context)
            splitView.setBackgroundColor(context.resources.getColor(R.color.normal_split_line_color))
            contentLayout?.addView(splitView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(0.5f)))
        }
        val textView = TextView(context)
        textView.text = text
        textView.setTextColor(context.resources.getColor(R.color.normal_operation_color))
        textView.textSize = 17f
        textView.gravity = Gravity.CENTER
        textView.setBackgroundColor(Color.TRANSPARENT)
        contentLayout?.addView(textView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getPxi(50f)))
        // Dismissal comes before the handler, so a handler that opens another dialog does so while
        // this one is already closing.
        textView.setOnClickListener {
            dismiss()
            clickHandler.invoke()
        }
    }

    fun bindCancel(handler: () -> Unit) {
        cancelHandler = handler
    }

    override fun onBackPressed() {
        super.onBackPressed()
        cancelHandler?.invoke()
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
