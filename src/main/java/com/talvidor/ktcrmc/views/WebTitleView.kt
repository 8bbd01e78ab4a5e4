/*
 * Builds a page title bar from main_title_view with a back area, a centre title and a right-hand
 * area that shows either text or an image. Clicks on the back and right areas call callbacks
 * stored by bindBack and bindRight. These are looked up at click time, so binding order does not
 * matter, and with no callback a click does nothing. setRightTitle and setRightImage each rewrite
 * the visibility of the same right-hand views, so whichever runs last decides what the area shows.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.ktcrmc.R

/**
 * 网页标题视图
 **/
class WebTitleView : RelativeLayout {

    // 回退按钮
    private var backLayout : LinearLayout? = null
    // 标题控件
    private var titleTextView : TextView? = null
    // 右侧控件
    private var rightLayout : RelativeLayout? = null
    // 右侧标题
    private var rightTextView : TextView? = null
    // 右侧图片
    private var rightImageView : ImageView? = null

    // 返回处理
    private var backHandler : (()->Unit)? = null
    // 右侧点击处理
    private var rightHandler : (()->Unit)? = null

    constructor(context: Context) : super(context) {
        initLayout(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initLayout(context)
    }

    /**
     * 初始化布局
     * context: 上下文对象
     */
    private fun initLayout(context: Context){
        // 加载页面
        LayoutInflater.from(context).inflate(R.layout.main_title_view, this)
        // 回退按钮
        backLayout = findViewById(R.id.back_layout)
        // 标题控件
        titleTextView = findViewById(R.id.title_text_view_gg)
        //右侧控件
        rightLayout = findViewById(R.id.right_layout)
        rightTextView = findViewById(R.id.right_text_view)
        rightImageView = findViewById(R.id.right_image_view)
        // 事件处理
        backLayout?.setOnClickListener {
            backHandler?.invoke()
        }
        rightLayout?.setOnClickListener {
            rightHandler?.invoke()
        }
    }

    /**
     * 控制显示隐藏（回退）
     * isHidden: 是否隐藏
     */
    fun hideBackLayout(isHidden : Boolean){
        backLayout?.visibility = if (isHidden) GONE else VISIBLE
    }

    /**
     * 设置标题
     * title: 标题
     */
    fun setTitle(title : String){
        titleTextView?.text = title
    }

    /**
     * 设置右侧标题
     * title: 右侧标题
     */
    fun setRightTitle(title : String){
        // An empty title hides the whole right area, including any image set earlier, and leaves
        // its children's visibility untouched.
        if (title.isEmpty()) {
            rightLayout?.visibility = GONE
            return
        }
        // Showing text hides the image view, so right text and right image never appear together.
        rightLayout?.visibility = VISIBLE
        rightTextView?.visibility = VISIBLE
        rightTextView?.text = title
        rightImageView?.visibility = GONE
    }

    /**
     * 设置右侧图片
     * image: 右侧图片
     */
    fun setRightImage(image : String){
        if (image.isEmpty()) {
            rightLayout?.visibility = GONE
            return
        }
        rightLayout?.visibility = VISIBLE
        rightTextView?.visibility = GONE
        rightImageView?.visibility = VISIBLE
        // When the lookup yields null, the elvis return leaves without setting a resource, while
        // the visibility changes above still apply.
        rightImageView?.setImageResource(image.getImageResource() ?: return)
    }

    /**
     * 绑定返回处理
     * handler: 处理逻辑
     */
    fun bindBack(handler: ()->Unit){
        backHandler = handler
    }

    /**
     * 绑定右侧点击事件
     * handler: 处理逻辑
     */
    fun bindRight(handler: () -> Unit){
        rightHandler = handler
    }

    /**
     * 获取图片资源（当前未配置任何图片，始终返回null）
     * 返回：图片资源ID
     */
    private fun String.getImageResource() : Int? {
        return null
    }
}
