/*
 * Builds a reusable title bar by inflating custom_title_view into itself and wiring four tap
 * areas: back, title, quick and right. Each tap area forwards clicks to a lambda that callers
 * register through the bind methods; until one is bound, a tap does nothing. The quick and right
 * slots each show either text or an image, and an empty string hides the whole slot. A tap on the
 * title toggles its selected state and reports it, but only after setChangeTitle(true).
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
import com.talvidor.ktcrmc.R

class CustomTitleView:RelativeLayout{
    /**
     * Both constructors call initLayout right after super, so a view built in code and one
     * inflated from XML with attrs are wired the same way before any setter runs.
     */
    constructor(context: Context):super(context){
        initLayout(context)
    }
    constructor(context: Context,attrs:AttributeSet):super(context,attrs){
        initLayout(context)
    }

    //返回
    private var backLayout:LinearLayout? = null

    //标题
    private var titleLayout:LinearLayout? = null
    /**
     * All child view fields are nullable and assigned only in initLayout. Every use goes through
     * ?., so an id missing from the layout makes the matching setter do nothing instead of
     * throwing.
     */
    private var titleTextView:TextView? = null
    private var titleImageView:ImageView? = null

    //快捷方式文字
    private var quickLayout:RelativeLayout? = null
    private var quickTextView:TextView? = null
    private var quickImageView:ImageView? = null

    //右边功能
    private var rightLayout:RelativeLayout? = null
    private var rightTextView:TextView? = null
    private var rightImageView:ImageView? = null

    //底部分隔线
    private var bottomSplitLineView:View? = null

    //标题是否可以点击
    private var isChangeTitle:Boolean = false

    //处理程序
    private var backHandle:(() -> Unit)? = null
    /**
     * Receives the title layout's new isSelected value after each toggle.
     */
    private var titleChangeHandle:((select:Boolean) -> Unit)? = null
    private var quickHandle:(() -> Unit)? = null
    private var rightHandle:(() -> Unit)? = null

    //初始化试图容易
    private fun initLayout(context: Context)
    {
        //载入试图
        LayoutInflater.from(context).inflate(R.layout.custom_title_view,this)

        //初始化
        backLayout = findViewById(R.id.back_layout)
        // findViewById searches this view's own subtree, so these lookups must come after the
        // inflate call; before it they would all find nothing.
        titleLayout = findViewById(R.id.title_layout)
        titleTextView = findViewById(R.id.title_text_view)
        titleImageView = findViewById(R.id.title_image_view)

        quickLayout = findViewById(R.id.quick_layout)
        quickTextView = findViewById(R.id.quick_text_view)
        quickImageView = findViewById(R.id.quick_image_view)

        rightLayout = findViewById(R.id.right_layout)
        rightTextView = findViewById(R.id.right_text_view)
        rightImageView = findViewById(R.id.right_image_view)

        bottomSplitLineView = findViewById(R.id.bottom_split_line_view)

        //设置返回文字
        findViewById<TextView>(R.id.back_text_view)?.text = "返回"

        //设置事件
        backLayout?.setOnClickListener {
            // The handler field is read at tap time, not when the listener is set, so bindBack can
            // be called at any point and a later call replaces the earlier handler.
            backHandle?.invoke()
        }

        titleLayout?.setOnClickListener {
            // The tapped view is the title layout itself, so its own isSelected flag stores the
            // toggle state between taps.
            it?.let { view -> titleClickEvent(view) }
        }

        quickLayout?.setOnClickListener {
            quickHandle?.invoke()
        }

        rightLayout?.setOnClickListener {
            rightHandle?.invoke()
        }
    }

    //标题点击事件
    private fun titleClickEvent(v:View)
    {
        //如果设置为不可改变
        if(!isChangeTitle){
            // With changes disabled, a tap leaves isSelected untouched and the handler is not
            // called.
            return
        }

        //改变自身选择
        v.isSelected = !v.isSelected

        //通知事件
        titleChangeHandle?.invoke(v.isSelected)
    }

    /**
     * 隐藏返回
     *
     *@param isHidden 是否隐藏
     */
    fun hideBackLayout(isHidden:Boolean)
    {
        //设置是否显示
        backLayout?.visibility = if(isHidden) View.GONE else View.VISIBLE
    }

    /**
     * 设置标题
     *
     *@param title 设置的标题文理
     */
    fun setTitle(title:String)
    {
        //设置参数
        titleTextView?.text = title
    }

    /**
     * 设置是否可以改变标题
     *
     *@param enable 可以改变
     */
    fun setChangeTitle(enable:Boolean)
    {
        //设置参数
        isChangeTitle = enable

        //修改标题编辑按钮
        if(enable){
            // The title image is shown exactly while taps on the title toggle it.
            titleImageView?.visibility = View.VISIBLE
        }
        else{
            titleImageView?.visibility = View.GONE
        }
    }

    /**
     * 设置快捷文字
     *
     *@param title 设置的名字
     */
    fun setQuickTitle(title:String)
    {
        //如果名字为空，隐藏快捷
        if(title.isEmpty()){
            // Hiding returns early and leaves the earlier text and image in place, so a later
            // non-empty call shows the slot again.
            quickLayout?.visibility = View.GONE
            return
        }

        //设置内容
        quickLayout?.visibility = View.VISIBLE
        // Text mode hides the image view; since both modes share quickLayout, the most recent of
        // setQuickTitle and setQuickImage decides what shows.
        quickTextView?.visibility = View.VISIBLE
        quickTextView?.text = title
        quickImageView?.visibility = View.GONE
    }

    /**
     * 设置快捷图片
     *
     *@param image 设置的图片
     */
    fun setQuickImage(image:String)
    {
        //如果名字为空，隐藏快捷
        if(image.isEmpty()){
            quickLayout?.visibility = View.GONE
            return
        }

        //设置内容
        quickLayout?.visibility = View.VISIBLE
        // Image mode hides the text view and shows the image view, even before it is known whether
        // a resource id is found.
        quickTextView?.visibility = View.GONE
        quickImageView?.visibility = View.VISIBLE

        //获取图片资源
        var imageResource = getImageResource(image)

        // The image is replaced only when a non-null id comes back; otherwise the image view keeps
        // whatever drawable it had.
        if(imageResource !=null){
            quickImageView?.setImageResource(imageResource)
        }
    }

    /**
     * 设置右边文字
     *
     *@param title 设置的名字
     */
    fun setRightTitle(title:String)
    {
        //如果名字为空，隐藏右边
        if(title.isEmpty()){
            rightLayout?.visibility = View.GONE
            return
        }

        //设置内容
        rightLayout?.visibility = View.VISIBLE
        // Same text-or-image switching as the quick slot, applied to rightLayout.
        rightTextView?.visibility = View.VISIBLE
        rightTextView?.text = title
        rightImageView?.visibility = View.GONE
    }

    /**
     * 设置右边图片
     *
     *@param image 设置的图片
     */
    fun setRightImage(image:String)
    {
        //如果名字为空，隐藏右边
        if(image.isEmpty()){
            rightLayout?.visibility = View.GONE
            return
        }

        //设置内容
        rightLayout?.visibility = View.VISIBLE
        rightTextView?.visibility = View.GONE
        rightImageView?.visibility = View.VISIBLE

        //获取图片资源
        val imageResource = getImageResource(image)

        //设置图片
        if(imageResource !=null){
            // When no id comes back, the right image view stays visible with its previous
            // drawable.
            rightImageView?.setImageResource(imageResource)
        }
    }

    /**
     * 隐藏底部线
     *
     *@param isHidden 是否隐藏
     */
    fun hideBottomSplitLineView(isHidden:Boolean = true)
    {
        //设置是否显示
        bottomSplitLineView?.visibility = if(isHidden) View.GONE else View.VISIBLE
    }

    /**
     * 绑定返回事件
     *@param handle 绑定的方法
     */
    fun bindBack(handle:() -> Unit)
    {
        //绑定方法
        this.backHandle = handle
    }

    /**
     * 绑定改变事件
     *@param handle 绑定的方法
     */
    fun bindTitleChange(handle:(select:Boolean) -> Unit)
    {
        //绑定改变状态
        this.titleChangeHandle = handle
    }

    /**
     * 绑定快捷事件
     *@param handle 绑定的方法
     */
    fun bindQuick(handle:() -> Unit)
    {
        //绑定快捷
        this.quickHandle = handle
    }

    /**
     * 绑定右边事件
     *@param handle 绑定的方法
     */
    fun bindRight(handle:() -> Unit)
    {
        //绑定右边
        this.rightHandle = handle
    }

    /**
     * 获取图片资源
     *
     *@param image 图片名字
     */
    private fun getImageResource(image:String):Int?
    {
        return null
    }
}
