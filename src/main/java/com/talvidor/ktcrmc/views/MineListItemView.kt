/*
 * Shows one list row with an icon and a title, and chooses which of three divider lines to show
 * from the model's split style. Only the one- and two-argument constructors exist, so the view can
 * be built in code or from XML but not with a default style attribute.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.viewmodels.MineListItemModel
import com.talvidor.ktcrmc.viewmodels.MineListItemSplitStyle

class MineListItemView : RelativeLayout {
    private var leftImageView: ImageView?=null
    private var titleTextView: TextView?=null
    private var splitLineView: View?=null
    private var topSplitLineView: View?=null
    private var bottomSplitLineView: View?=null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.mine_list_item_view, this)

        topSplitLineView = this.findViewById(R.id.top_split_line_view)
        leftImageView = this.findViewById(R.id.left_image_view)
        titleTextView = this.findViewById(R.id.title_text_view)
        splitLineView = this.findViewById(R.id.split_line_view)
        bottomSplitLineView = this.findViewById(R.id.bottom_split_line_view)
    }

    fun setModel(model: MineListItemModel) {
        leftImageView?.setImageResource(model.icon)
        titleTextView?.text = model.title
        // TOP shows the top line and the middle split line, MIDDLE only the split line, BOTTOM
        // only the bottom line, and SINGLE the top and bottom lines; any other style hides all
        // three. Each line is set to GONE rather than left alone, so a reused row drops the lines
        // of its previous model.
        topSplitLineView?.visibility = if (model.splitStyle == MineListItemSplitStyle.TOP || model.splitStyle == MineListItemSplitStyle.SINGLE) View.VISIBLE else View.GONE
        splitLineView?.visibility = if (model.splitStyle == MineListItemSplitStyle.TOP || model.splitStyle == MineListItemSplitStyle.MIDDLE) View.VISIBLE else View.GONE
        bottomSplitLineView?.visibility = if (model.splitStyle == MineListItemSplitStyle.BOTTOM || model.splitStyle == MineListItemSplitStyle.SINGLE) View.VISIBLE else View.GONE
    }
}
