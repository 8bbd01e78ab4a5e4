// Stand-in for ImagePicker's ImageGridActivity: lists the device's images, lets the user check up to
// selectLimit of them and returns them with the "完成" button.
package com.lzy.imagepicker.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem

class ImageGridActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val items = ArrayList<ImageItem>()
        // This stub lists only file paths in a plain checkable list; ImagePicker shows a thumbnail
        // grid and, when isShowCamera is set, a camera cell, which this stub ignores.
        contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
            while (it.moveToNext()) it.getString(0)?.let { path -> items.add(ImageItem(path)) }
        }

        val listView = ListView(this)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, items.map { it.path })
        listView.setOnItemClickListener { _, _, position, _ ->
            if (listView.checkedItemCount > ImagePicker.getInstance().selectLimit) listView.setItemChecked(position, false)
        }

        val doneButton = Button(this)
        doneButton.text = "完成"
        doneButton.setOnClickListener {
            val checked = listView.checkedItemPositions
            val result = ArrayList(items.filterIndexed { i, _ -> checked?.get(i) == true })
            setResult(ImagePicker.RESULT_CODE_ITEMS, Intent().putExtra(ImagePicker.EXTRA_RESULT_ITEMS, result))
            finish()
        }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(doneButton)
        layout.addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
    }
}
