// Stand-in for CameraLibrary's ClickListener: the camera view's left (back) button callback.
package com.cjt2325.cameralibrary.listener

interface ClickListener {
    fun onClick()
}
