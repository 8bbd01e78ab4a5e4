/*
 * Shows a header image with register and login areas and forwards taps on those areas to callbacks
 * bound later through bindRegister and bindLogin.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.talvidor.ktcrmc.R

class NotLoggedInView : LinearLayout {
    private var headerImageView: ImageView?=null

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
        LayoutInflater.from(context).inflate(R.layout.not_logged_in_view, this)

        headerImageView = this.findViewById(R.id.header_image_view)

        (this.findViewById(R.id.register_layout) as RelativeLayout).setOnClickListener{
            registerHandler?.invoke()
        }
        (this.findViewById(R.id.login_layout) as RelativeLayout).setOnClickListener{
            loginHandler?.invoke()
        }
    }

    /**
     * Takes an image resource id and replaces whatever image the layout set.
     */
    fun setHeaderImage(icon: Int) {
        headerImageView?.setImageResource(icon)
    }

    private var registerHandler: (() -> Unit)? = null

    fun bindRegister(handler: () -> Unit) {
        registerHandler = handler
    }

    private var loginHandler: (() -> Unit)? = null

    fun bindLogin(handler: () -> Unit) {
        loginHandler = handler
    }
}
