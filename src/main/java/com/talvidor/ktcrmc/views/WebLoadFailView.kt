/*
 * Shows a page-load failure panel inflated from main_load_fail_view, whose reload button calls a
 * callback registered through bindReload.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.talvidor.ktcrmc.R

/**
 * 加载网页失败视图
 **/
class WebLoadFailView : ConstraintLayout {

    // 重新加载处理
    private var reloadHandler : (()->Unit)? = null

    constructor(context: Context) : super(context) { initLayout(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){ initLayout(context) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){ initLayout(context) }

    private fun initLayout(context: Context){
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.main_load_fail_view, this)
        // 重新加载按钮
        this.findViewById<Button>(R.id.reload_btn).setOnClickListener {
            // The handler is read at click time, so a click before bindReload does nothing, and a
            // later bind replaces the earlier one.
            this.reloadHandler?.let { handler -> handler() }
        }
    }

    /**
     * 绑定重新加载事件
     * handler: 处理逻辑
     */
    fun bindReload(handler: ()->Unit){
        this.reloadHandler = handler
    }
}
