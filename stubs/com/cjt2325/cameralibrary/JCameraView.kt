// Stand-in for CameraLibrary's JCameraView: keeps its settings and listeners and shows a back
// button and a record button that writes a small file under the save path instead of filming.
package com.cjt2325.cameralibrary

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import com.cjt2325.cameralibrary.listener.ClickListener
import com.cjt2325.cameralibrary.listener.ErrorListener
import com.cjt2325.cameralibrary.listener.JCameraListener
import java.io.File
import java.io.IOException

class JCameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var savePath: String? = null
        private set
    var featureMode = 0
        private set
    var quality = 0
        private set
    private var errorListener: ErrorListener? = null
    private var cameraListener: JCameraListener? = null
    private var leftListener: ClickListener? = null

    init {
        val backButton = Button(context)
        backButton.text = "返回"
        backButton.setOnClickListener { leftListener?.onClick() }
        addView(backButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))

        val recordButton = Button(context)
        recordButton.text = "录制"
        recordButton.setOnClickListener { record() }
        addView(recordButton, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }

    fun setSaveVideoPath(path: String?) {
        savePath = path
    }

    fun setFeatures(state: Int) {
        featureMode = state
    }

    fun setMediaQuality(quality: Int) {
        this.quality = quality
    }

    fun setErrorLisenter(listener: ErrorListener) {
        errorListener = listener
    }

    fun setJCameraLisenter(listener: JCameraListener) {
        cameraListener = listener
    }

    fun setLeftClickListener(listener: ClickListener) {
        leftListener = listener
    }

    /**
     * Empty in this stub, while CameraLibrary's view starts and stops the camera here.
     */
    fun onResume() {}

    fun onPause() {}

    /**
     * This stub films nothing, unlike CameraLibrary's view: it writes a four-byte file named from
     * the current time under savePath and reports it with a blank 1x1 first frame.
     */
    private fun record() {
        val dir = savePath
        if (dir == null) {
            errorListener?.onError()
            return
        }
        val file = File(dir, "video_${System.currentTimeMillis()}.mp4")
        try {
            file.parentFile?.mkdirs()
            file.writeBytes(byteArrayOf(0, 0, 0, 8))
        } catch (e: IOException) {
            errorListener?.onError()
            return
        }
        cameraListener?.recordSuccess(file.absolutePath, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    }
}
