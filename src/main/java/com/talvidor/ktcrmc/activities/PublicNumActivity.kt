/*
 * Shows a fixed image under a titled back bar. A button saves that image to the album through
 * FileHelper, taking it as a bitmap from the ImageView's current drawable, and reports success or
 * failure as a hint.
 */
package com.talvidor.ktcrmc.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import com.talvidor.ktcrmc.R
import com.talvidor.ktcrmc.helpers.FileHelper
import com.talvidor.ktcrmc.helpers.HintHelper
import com.talvidor.ktcrmc.views.CustomTitleView

class PublicNumActivity : Activity() {

    private var titleView: CustomTitleView? = null
    private var publicNum: ImageView? = null
    private var downBtn: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_public_num)

        initInjectViews()
        initTitleView()
    }

    private fun initInjectViews(){
        titleView = findViewById(R.id.title_view)
        publicNum = findViewById(R.id.public_num)
        downBtn = findViewById(R.id.down_btn)
    }

    private fun initTitleView(){
        titleView?.apply {
            setTitle("公众号")
            bindBack(titleViewBackHandle)
        }
        publicNum?.setImageResource(R.mipmap.public_num)
        downBtn?.setOnClickListener {
            System.out.print("下载照片")
            // When the ImageView or its drawable is null, nothing is saved and no hint is shown.
            publicNum?.drawable?.toBitmap()?.let {
                val isSaved = FileHelper.saveToAlbum(this,it, "公众号")
                if (isSaved) {
                    HintHelper.showHint(this,"保存成功")
                } else {
                    HintHelper.showHint(this,"保存失败")
                }
            }
        }
    }

    /**
     * Kept as a lambda so bindBack can call it; the title bar's back button then acts like the
     * system back key.
     */
    private val titleViewBackHandle = { onBackPressed() }
}
