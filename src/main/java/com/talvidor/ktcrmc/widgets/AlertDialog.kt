/*
 * Builds a full-width dialog with a title, a message and a row of action buttons that the caller
 * adds. The actions share the row equally by weight, with a thin vertical divider before every
 * action after the first. The handler given to addCancel runs when the cancel button, a tap on the
 * root view or the back key closes the dialog.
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

class AlertDialog(context: Context, title: String, message: String) : Dialog(context, R.style.normal_dialog_style) {

    private var cancelHandler: (() -> Unit)? = null
    private var actionLayout: LinearLayout? = null

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.alert_dialog_layout, null)
        rootView.findViewById<TextView>(R.id.title_text_view).text = title
        rootView.findViewById<TextView>(R.id.message_text_view).text = message
        actionLayout = rootView.findViewById(R.id.action_layout)
        // A tap on the root view, outside the action buttons, dismisses the dialog and reports a
        // cancel. Without an addCancel call, it only dismisses.
        rootView.setOnClickListener { dismiss(); cancelHandler?.invoke() }
        setContentView(rootView, ViewGroup.LayoutParams(DeviceHelper.getWidthPixels(context), ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun addAction(text: String, clickHandler: () -> Unit) {
        // A child count above zero means an action already exists, so a 0.5 dp divider goes in
        // first. The first action gets no divider.
        if ((actionLayout?.childCount ?: 0) > 0) {
            val splitView = View(context)
            splitView.setBackgroundColor(context.resources.getColor(R.color.normal_split_line_color))
            actionLayout?.addView(splitView, LinearLayout.LayoutParams(getPxi(0.5f), ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val textView = TextView(context)
        textView.text = text
        textView.setTextColor(context.resources.getColor(R.color.normal_operation_color))
        textView.textSize = 17f
        textView.gravity = Gravity.CENTER
        textView.setBackgroundColor(Color.TRANSPARENT)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        params.weight = 1f
        actionLayout?.addView(textView, params)
        textView.setOnClickListener {
            dismiss()
            clickHandler.invoke()
        }
    }

    fun addCancel(text: String, clickHandler: () -> Unit) {
        cancelHandler = clickHandler
        addAction(text, clickHandler)
    }

    /**
     * super closes the dialog when it is cancelable, and the cancel handler then runs either way,
     * just as it does for the cancel button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        cancelHandler?.invoke()
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }
}
