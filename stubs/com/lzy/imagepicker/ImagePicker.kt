// Stand-in for ImagePicker's ImagePicker: a singleton keeping the picker settings and result constants.
package com.lzy.imagepicker

import com.lzy.imagepicker.loader.ImageLoader

class ImagePicker private constructor() {
    var imageLoader: ImageLoader? = null
    var isShowCamera = true
    var isSaveRectangle = false
    var selectLimit = 9

    companion object {
        const val RESULT_CODE_ITEMS = 1004
        const val EXTRA_RESULT_ITEMS = "extra_result_items"

        private val picker = ImagePicker()

        fun getInstance() = picker
    }
}
