// Stand-in for CameraLibrary's ErrorListener: camera and audio permission failures.
package com.cjt2325.cameralibrary.listener

interface ErrorListener {
    fun onError()

    fun AudioPermissionError()
}
