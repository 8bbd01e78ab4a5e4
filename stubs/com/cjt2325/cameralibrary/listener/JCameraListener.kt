// Stand-in for CameraLibrary's JCameraListener: results of a capture or a recording.
package com.cjt2325.cameralibrary.listener

import android.graphics.Bitmap

interface JCameraListener {
    fun captureSuccess(bitmap: Bitmap?)

    fun recordSuccess(url: String, firstFrame: Bitmap?)
}
