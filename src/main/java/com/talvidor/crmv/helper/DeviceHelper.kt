/*
 * Converts between dp and px using the display density, reports screen size, builds device and app
 * identification strings, and starts a vibration. The identifier, model and version strings are
 * kept in fields of this process-wide object after the first non-empty result, so later calls skip
 * the system lookups.
 */
package com.talvidor.crmv.helper

import android.content.ContentResolver
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Vibrator
import android.provider.Settings

object DeviceHelper {
    private var uniqueID: String? = null
    private var appVer: String? = null
    private var deviceMod: String? = null

    /**
     * 手机电池电量
     */
    var batteryPercent: String? = null

    /**
     * 获取手机分辨率密度
     */
    private fun getDensity(context: Context): Float {
        val resources = context.resources
        return resources.displayMetrics.density
    }

    /**
     * 获取像素
     *
     * @param context 上下文
     * @param dpValue dp值
     */
    fun getPixel(context: Context, dpValue: Float): Int {
        // Truncates toward zero: density 2.75 with 10 dp gives 27.5, returned as 27.
        return (getDensity(context) * dpValue).toInt()
    }

    /**
     * 获取DP
     *
     * @param context  上下文
     * @param pixValue px值
     */
    fun getDensityPixel(context: Context, pixValue: Int): Float {
        // Inverse of getPixel without rounding: 30 px at density 2.0 gives 15.0.
        return pixValue / getDensity(context)
    }

    /**
     * 获取手机分辨率宽(dp)
     */
    fun getWidth(context: Context): Float {
        val resources = context.resources
        val dm = resources.displayMetrics
        // Width in dp, e.g. 1080 px at density 2.75 gives about 392.7.
        return dm.widthPixels / dm.density
    }

    /**
     * 获取手机分辨率宽(px)
     */
    fun getWidthPixels(context: Context): Int {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.widthPixels
    }

    /**
     * 获取手机分辨率高
     */
    fun getHeight(context: Context): Float {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.heightPixels / dm.density
    }

    /**
     * 获取手机分辨率高(px)
     */
    fun getHeightPixels(context: Context): Int {
        val resources = context.resources
        val dm = resources.displayMetrics
        return dm.heightPixels
    }

    /**
     * 获取设备号
     *
     * @param resolver 内容提供者
     */
    fun getUniqueIndication(resolver: ContentResolver): String {
        // The cached value is reused only when non-empty; the built string always contains "-", so
        // after the first call it is returned as is.
        if (uniqueID != null && !uniqueID!!.isEmpty()) {
            return uniqueID!!
        }
        // 设备唯一标识
        uniqueID = Settings.System.getString(resolver, Settings.Secure.ANDROID_ID) + "-" + Build.SERIAL
        return uniqueID!!
    }

    /**
     * 获取设备型号信息
     */
    fun getDeviceModel(): String {
        if (deviceMod != null && !deviceMod!!.isEmpty()) {
            return deviceMod!!
        }

        // The result has the form brand&model and is never empty, so it is computed at most once
        // per process.
        deviceMod = Build.BRAND + "&" + Build.MODEL
        return deviceMod!!
    }

    /**
     * 获取App版本号
     */
    @Throws(PackageManager.NameNotFoundException::class)
    fun getAppVersion(context: Context): String {
        if (appVer != null && !appVer!!.isEmpty()) {
            return appVer.orEmpty()
        }

        // versionName can be null; orEmpty then returns "", and a null or empty cache makes the
        // next call query the package manager again.
        appVer = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return appVer.orEmpty()
    }

    /**
     * 开始振动
     */
    fun startVibrator(context: Context) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // Vibrates for 2000 ms; if the service is missing or is not a Vibrator, nothing happens.
        vibrator?.vibrate(2000)
    }
}
