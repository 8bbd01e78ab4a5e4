/*
 * Lays out a fixed list of eight shortcut entries as a grid of NetItemView cells inside an
 * inflated panel and reports the tapped entry's url to a callback. The grid is built once during
 * construction from data, which works because property initialisers run before each constructor
 * body calls initLayout. The close button hides this whole view, and startAnim attaches the
 * net_view_translat animation to the inner animated layout.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import com.talvidor.crmv.helper.DeviceHelper
import com.talvidor.ktcrmc.R

class NetView : RelativeLayout {
    private var contentLayout: RelativeLayout?=null
    private var contentView: RelativeLayout?=null
    private var closeBtn: ImageView?=null

    /**
     * Each entry needs "title" and "icon" for NetItemView.setData and "url" for the click
     * callback.
     */
    private val data: List<Map<String, Any>> = listOf(
            mapOf("title" to "集团官网", "icon" to R.mipmap.jituanguanwang, "url" to "https://m.group-site.example"),
            mapOf("title" to "机械官网", "icon" to R.mipmap.jixieguanwang, "url" to "https://m.machinery-site.example"),
            mapOf("title" to "风机官网", "icon" to R.mipmap.fengjiguanwang, "url" to "https://m.fan-site.example"),
            mapOf("title" to "铸造官网", "icon" to R.mipmap.zhuzaoguanwang, "url" to "https://www.casting-site.example"),
            mapOf("title" to "设备医院", "icon" to R.mipmap.shebeidangan, "url" to "https://m.equipment-site.example"),
            mapOf("title" to "易修APP", "icon" to R.mipmap.yixiuapp, "url" to "https://www.app-store.example/store/equipment/eapp.html"),
            mapOf("title" to "企业视频", "icon" to R.mipmap.qiyeshipin, "url" to "https://m.group-site.example/col.jsp?id=106"),
            mapOf("title" to "产品样册", "icon" to R.mipmap.chanpinyangce, "url" to "https://m.group-site.example/col.jsp?id=107")
    )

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
        LayoutInflater.from(context).inflate(R.layout.net_view, this)

        contentView = this.findViewById(R.id.content_layout_anim)
        contentLayout = this.findViewById(R.id.content_layout)

        closeBtn = this.findViewById(R.id.close_btn)
        closeBtn?.setOnClickListener {
            visibility = View.GONE
        }

        // A quarter of the screen width from DeviceHelper, passed to getPxi below as a dp value
        // just like the 120f row height.
        val cellWidth = getViewWidth()
        data.forEachIndexed { index, dic ->
            val view = NetItemView(context)
            view.setOnClickListener {
                val url = dic["url"] as String
                // The handler is read when tapped, so one bound after construction still gets the
                // url; with none bound the tap is ignored.
                clickHandler?.invoke(url)
            }
            view.setData(dic)

            // Grid of four columns, each row 120dp high
            val left = cellWidth * (index % 4)
            // Integer division gives the row: index 5 lands in column 5 % 4 = 1 and row 5 / 4 = 1,
            // so left is one cellWidth and top is 120, and the eight entries fill two rows.
            val top = 120f * (index / 4)

            val lp = LayoutParams(getPxi(cellWidth), getPxi(120f))
            lp.leftMargin = getPxi(left)
            lp.topMargin = getPxi(top)
            contentLayout?.addView(view, lp)
        }
    }

    fun startAnim() {
        contentView?.setAnimation(AnimationUtils.loadAnimation(context, R.anim.net_view_translat))
    }

    private var clickHandler: ((String) -> Unit)? = null

    fun bindClick(handler: (String) -> Unit) {
        clickHandler = handler
    }

    private fun getPxi(dpValue: Float): Int {
        return DeviceHelper.getPixel(context, dpValue)
    }

    private fun getViewWidth(): Float {
        return (DeviceHelper.getWidth(context) / 4).toFloat()
    }
}
