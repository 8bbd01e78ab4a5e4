/*
 * Renders one settings row from a SystemSettingModel. The title and text go into two labels, and
 * splitLineStyle decides which of three divider views are shown. initLayout only looks up the
 * views and sets no content, so setModel must be called after construction. It can be called again
 * to reuse the row for another model.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.viewmodels.SystemSettingModel

/**
 * 系统设置普通选项控件
 **/
class SystemSettingNormalItem : RelativeLayout {

    // 分割线（顶部）
    private var topSplitLineView : View? = null
    // 标题
    private var titleTextView : TextView? = null
    // 子标题
    private var subtitleTextView : TextView? = null
    // 分割线（底部上）
    private var bottomSplitLineView : View? = null
    // 分割线（底部下）
    private var bottomLineView : View? = null

    constructor(context: Context) : super(context) { initLayout(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){ initLayout(context) }

    private fun initLayout(context: Context) {
        // 加载页面
        LayoutInflater.from(context).inflate(R.layout.system_setting_normal_item, this)
        // 控件
        topSplitLineView = findViewById(R.id.top_split_line_view)
        titleTextView = findViewById(R.id.title_text_view)
        subtitleTextView = findViewById(R.id.subtitle_text_view)
        bottomSplitLineView = findViewById(R.id.bottom_split_line_view)
        bottomLineView = findViewById(R.id.bottom_line_view)
    }

    /**
     * 设置模型
     * model: 系统设置模型
     */
    fun setModel(model: SystemSettingModel){
        // 分割线（顶部）
        topSplitLineView?.visibility = when (model.splitLineStyle) {
            // TOP shows the top line and the upper bottom line, and SINGLE shows the top line and
            // the lower bottom line. MIDDLE shows only the upper bottom line, BOTTOM shows only
            // the lower one, and any other value hides all three.
            SystemSettingModel.SplitLineStyle.TOP -> VISIBLE
            SystemSettingModel.SplitLineStyle.SINGLE -> VISIBLE
            else -> GONE
        }
        // 标题/子标题
        titleTextView?.text = model.title
        subtitleTextView?.text = model.text
        // 分割线（底部）
        bottomSplitLineView?.visibility = when (model.splitLineStyle) {
            SystemSettingModel.SplitLineStyle.TOP -> VISIBLE
            SystemSettingModel.SplitLineStyle.MIDDLE -> VISIBLE
            else -> GONE
        }
        // No single style makes both bottom dividers visible, so a row shows at most one line at
        // its bottom.
        bottomLineView?.visibility = when (model.splitLineStyle) {
            SystemSettingModel.SplitLineStyle.SINGLE -> VISIBLE
            SystemSettingModel.SplitLineStyle.BOTTOM -> VISIBLE
            else -> GONE
        }
    }
}
