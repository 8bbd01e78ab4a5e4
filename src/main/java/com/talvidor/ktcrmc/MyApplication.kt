/*
 * Application subclass that, when the process starts, initializes the push notification SDK with
 * debug logging turned off.
 */
package com.talvidor.ktcrmc

import android.app.Application
import cn.jpush.android.api.JPushInterface

class MyApplication  : Application() {

    override fun onCreate() {
        super.onCreate()
        initJPUSH()
    }
    private fun initJPUSH(){
        JPushInterface.setDebugMode(false)
        JPushInterface.init(this)
    }
}
