/*
 * Inflates one grid cell with an icon and a title and fills both from a loosely typed map.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talvidor.ktcrmc.R

class NetItemView : LinearLayout {
    private var titleIconImageView: ImageView?=null
    private var titleTextView: TextView?=null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.net_item_view, this)

        titleIconImageView = this.findViewById(R.id.icon_image_view)
        titleTextView = this.findViewById(R.id.title_text_view)
    }

    fun setData(dic: Map<String, Any>) {
        // The map must hold an Int under "icon" and a String under "title"; a missing key or
        // another type makes the cast throw instead of skipping the field.
        titleIconImageView?.setImageResource(dic["icon"] as Int)
        titleTextView?.text = dic["title"] as String
    }
}
