/*
 * Wraps a search bar. It inflates search_title_view into itself, keeps the edit box and the clear
 * icon, and passes user actions to callbacks registered later with bindBack and bindSearch.
 * Handlers are read only when a click or editor action happens, so they may be bound at any time,
 * and an unbound handler makes that action do nothing. Both search paths hide the soft keyboard
 * before passing the current text, or an empty string when the box is absent.
 */
package com.talvidor.ktcrmc.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.talvidor.ktcrmc.R

/**
 * 搜索控件
 **/
class SearchTitleView : RelativeLayout {

    // 搜索输入框
    private var searchEditText: EditText? = null
    // 清除按钮
    private var clearImageView: ImageView? = null
    // 返回处理
    private var backHandler : ((String)->Unit)? = null
    // 搜索处理
    private var searchHandle : ((String)->Unit)? = null

    /**
     * Every constructor inflates the layout, so views built from code and views built from XML get
     * the same children and listeners.
     */
    constructor(context: Context) : super(context) { initLayout(context) }
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){ initLayout(context) }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle){ initLayout(context) }

    private fun initLayout(context: Context) {
        // 加载页面
        LayoutInflater.from(context).inflate(R.layout.search_title_view, this)
        // 控件
        searchEditText = findViewById(R.id.search_edit_text)
        clearImageView = findViewById(R.id.clear_image_view)
        // 返回按钮
        findViewById<ImageView?>(R.id.back_image_view)?.setOnClickListener {
            // With no back handler bound, the click is ignored. Otherwise the callback gets the
            // current text, for example "" when the box is empty.
            val func = backHandler ?: return@setOnClickListener
            func(searchEditText?.text?.toString() ?: "")
        }
        findViewById<TextView?>(R.id.search_text_view)?.let { tv ->
            tv.text = "搜索"
            tv.setOnClickListener {
                // 隐藏键盘
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(windowToken, 0)
                // 处理事件
                searchHandle?.invoke(searchEditText?.text?.toString() ?: "")
            }
        }
        // 监听文本框变更
        searchEditText?.hint = "请输入关键字"
        searchEditText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null text falls into the else branch, so the clear icon shows only for non-empty
                // text. Typing "a" shows it, and deleting back to "" hides it. Until the first
                // change, the icon keeps its layout visibility.
                clearImageView?.visibility = when (s?.isEmpty()) {
                    true -> GONE
                    false -> VISIBLE
                    else -> GONE
                }
            }
        })
        // 搜索（软键盘点击事件）
        searchEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // 隐藏键盘
                (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(windowToken, 0)
                // 处理事件
                searchHandle?.invoke(v.text.toString())
                // Returning true marks every editor action as handled, whatever actionId the
                // keyboard sends.
                return true
            }
        })
        // 清空文本框
        clearImageView?.setOnClickListener {
            // Setting empty text fires onTextChanged above, which then hides this clear icon.
            searchEditText?.setText("")
        }
    }

    /**
     * 设置搜索提示
     * text: 提示文本
     */
    fun setHint(text : String){
        searchEditText?.hint = text
    }

    /**
     * 获取关键字
     * 返回: 关键字
     */
    fun getKeyword() : String{
        return searchEditText?.text?.toString() ?: ""
    }

    /**
     * 设置关键字
     * text: 关键字
     */
    fun setKeyword(text : String){
        // An empty argument leaves the current text in place, so this cannot clear the box. A
        // non-empty argument also updates the clear icon through the text watcher.
        if (text.isNotEmpty()) { searchEditText?.setText(text) }
    }

    /**
     * 绑定返回事件
     * handler: 处理逻辑
     */
    fun bindBack(handler: (String) -> Unit){
        backHandler = handler
    }

    /**
     * 绑定搜索事件
     * handler: 处理逻辑
     */
    fun bindSearch(handler: (String) -> Unit){
        searchHandle = handler
    }
}
