/*
 * Shows one menu group: a title row with an icon, a title, an optional message icon and an unread
 * count, above a grid of item tiles built from the group's item list. Callers pass the data with
 * setModel and register click callbacks with bindSelectItem and bindTitleMsgSelect. The callbacks
 * are read at click time, so they may be bound before or after setModel. Each setModel call
 * rebuilds the grid from scratch.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.viewmodels.WorkMenuGroupModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuItemModel
import com.talvidor.ktcrmc.viewmodels.WorkMenuTitleModel

class WorkMenuGroupView : LinearLayout {

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    private var titleIconImageView: ImageView? = null
    private var titleTextView: TextView? = null
    private var msgImageView: ImageView? = null
    private var unreadNumTextView: TextView? = null
    private var contentLayout: RelativeLayout? = null
    private var model: WorkMenuGroupModel? = null
    private var selectItemHandler: ((WorkMenuItemModel) -> Unit)? = null
    private var titleMsgSelectHandler: ((WorkMenuTitleModel) -> Unit)? = null

    /**
     * Inflates the layout into this view itself, then caches its child views. The message icon
     * listener is set once here and looks up the model only when tapped. Taps before setModel do
     * nothing, and taps are ignored when the title has no message.
     */
    private fun initLayout(context: Context) {
        LayoutInflater.from(context).inflate(R.layout.work_menu_group_view, this)
        titleIconImageView = findViewById(R.id.icon_image_view)
        titleTextView = findViewById(R.id.title_text_view)
        msgImageView = findViewById(R.id.msg_image_view)
        unreadNumTextView = findViewById(R.id.unread_num_text_view)
        contentLayout = findViewById(R.id.content_layout)
        msgImageView?.setOnClickListener {
            model?.apply {
                if (titleModel.isHaveMsg) {
                    titleMsgSelectHandler?.invoke(titleModel)
                }
            }
        }
    }

    fun setModel(model: WorkMenuGroupModel) {
        this.model = model
        titleIconImageView?.setImageResource(model.titleModel.icon)
        titleTextView?.text = model.titleModel.title
        // The unread count shows only when the title has a message and its count is non-zero.
        // These two lines hide both views when there is no message, and the block below hides the
        // count again when it is zero.
        msgImageView?.visibility = if (model.titleModel.isHaveMsg) View.VISIBLE else View.GONE
        unreadNumTextView?.visibility = if (model.titleModel.isHaveMsg) View.VISIBLE else View.GONE
        if (model.titleModel.isHaveMsg) {
            unreadNumTextView?.visibility = if (model.titleModel.unreadNum == 0) View.GONE else View.VISIBLE
            unreadNumTextView?.text = model.titleModel.unreadNum.toString()
        }
        if (model.titleModel.msgType == 1) {
            msgImageView?.setImageResource(R.mipmap.menu_notify)
        }
        setContentLayout(model)
    }

    fun bindSelectItem(handler: (WorkMenuItemModel) -> Unit) {
        selectItemHandler = handler
    }

    fun bindTitleMsgSelect(handler: (WorkMenuTitleModel) -> Unit) {
        titleMsgSelectHandler = handler
    }

    private fun setContentLayout(model: WorkMenuGroupModel) {
        // Clearing first keeps repeated setModel calls from stacking old tiles under the new ones.
        contentLayout?.removeAllViews()

        // Items are laid out in a grid with four columns
        val div = 4
        val width = (DeviceHelper.getWidth(context) / div).toFloat()
        val height = 110f

        for (i in 0 until model.itemList.size) {
            val itemModel = model.itemList[i]
            val subView = LayoutInflater.from(context).inflate(R.layout.work_menu_item_view, null, false)
            val iconImageView = subView.findViewById<ImageView>(R.id.icon_image_view)
            val titleTextView = subView.findViewById<TextView>(R.id.title_text_view)

            iconImageView?.setImageResource(itemModel.icon)
            titleTextView?.text = itemModel.title

            // Tiles are placed by their margins: index i goes to column i % 4 and row i / 4, using
            // integer division. With a width of 360, each tile is 90 wide, so item 5 lands at left
            // 90 and top 110. getPxi then turns these dp values into pixels.
            val params = RelativeLayout.LayoutParams(getPxi(width), getPxi(height))
            params.leftMargin = getPxi((i % div) * width)
            params.topMargin = getPxi((i / div) * height)
            contentLayout?.addView(subView, params)

            subView.setOnClickListener { selectItemHandler?.invoke(itemModel) }
        }
    }

    private fun getPxi(dpValue: Float): Int = DeviceHelper.getPixel(context, dpValue)
}
