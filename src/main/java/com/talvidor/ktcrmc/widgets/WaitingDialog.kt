/*
 * Shows a spinning loading image, with an optional message, as soon as it is constructed. The back
 * key and an outside touch cannot close it, so code must call dismiss, which also stops the
 * animation.
 */
package com.talvidor.ktcrmc.widgets

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import com.talvidor.ktcrmc.R

class WaitingDialog(context: Context, message: String = "") : Dialog(context, R.style.normal_dialog_style) {

    private var animation: Animation

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.waiting_dialog_layout, null)
        // With an empty message, the text view keeps the visibility set in its layout.
        if (message.isNotEmpty()) {
            val messageTextView = rootView.findViewById<TextView>(R.id.loading_text_view)
            messageTextView.visibility = View.VISIBLE
            messageTextView.text = message
        }
        animation = AnimationUtils.loadAnimation(context, R.anim.waiting_dialog_loading_anim)
        rootView.findViewById<ImageView>(R.id.loading_image_view).startAnimation(animation)
        setContentView(rootView)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        show()
    }

    override fun dismiss() {
        super.dismiss()
        animation.cancel()
    }
}
