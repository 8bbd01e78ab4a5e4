/*
 * Checks the runtime permissions a feature needs and, when any are not granted, asks the user for
 * just those in one system request. Every public check method follows the same path: it tests each
 * permission with PermissionChecker, collects the ones not granted, and passes them with the
 * caller's request code to requestPermission. A true result means all were already granted and no
 * request was made. False means a request is pending and the answer arrives later through the
 * activity's permission-result callback with that request code, so the feature can only go on from
 * there. Nothing is stored between calls.
 */
package com.talvidor.crmv.helper

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

object PermissionHelper {

    /**
     * 检测拍照权限
     * @param activity 检测的Activity
     * @param requestCode 权限请求码
     */
    fun checkPhotographPermission(activity: Activity, requestCode: Int): Boolean {
        //权限是否获取
        var isHavePermission = true
        // Holds only the permissions not yet granted, in check order; any result other than
        // PERMISSION_GRANTED, including a denial by app-op, counts as missing.
        val permissionList = ArrayList<String>()
        //相机权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA)
        }
        //读取存储空间权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        //写入存储空间权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        //权限集合不为空，重新申请权限
        if (permissionList.isNotEmpty()) {
            // ActivityCompat.requestPermissions takes an array, so the list is converted. For
            // example, with the camera granted but both storage permissions missing, the request
            // holds read storage, then write storage.
            val permissions = permissionList.toTypedArray()
            requestPermission(activity, permissions, requestCode)
            // False tells the caller to wait for the result instead of going ahead now.
            isHavePermission = false
        }
        return isHavePermission
    }

    /**
     * 检测读取和写入存储空间权限
     * @param activity 检测的Activity
     * @param requestCode 权限请求码
     */
    fun checkReadAndWriteStoragePermission(activity: Activity, requestCode: Int): Boolean {
        // Same flow as the camera check, limited to reading and writing external storage.
        var isHavePermission = true
        val permissionList = ArrayList<String>()
        //读取存储空间权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        //写入存储空间权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        //权限集合不为空，重新申请权限
        if (permissionList.isNotEmpty()) {
            val permissions = permissionList.toTypedArray()
            requestPermission(activity, permissions, requestCode)
            // Even when only one of the two is missing, the method returns false and requests just
            // that one.
            isHavePermission = false
        }
        return isHavePermission
    }

    /**
     * 检测获取位置权限
     * @param activity 检测的Activity
     * @param requestCode 权限请求码
     */
    fun checkLocationPermission(activity: Activity, requestCode: Int): Boolean {
        // Both fine and coarse location are checked; either one missing triggers a request and a
        // false result.
        var isHavePermission = true
        val permissionList = ArrayList<String>()
        //精细定位
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        //大致定位
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        //权限集合不为空，重新申请权限
        if (permissionList.isNotEmpty()) {
            // If both are missing they go in one request, fine location first.
            val permissions = permissionList.toTypedArray()
            requestPermission(activity, permissions, requestCode)
            isHavePermission = false
        }
        return isHavePermission
    }

    /**
     * 检测拨号权限
     * @param activity 检测的Activity
     * @param requestCode 权限请求码
     */
    fun checkCallPhonePermission(activity: Activity, requestCode: Int): Boolean {
        var isHavePermission = true
        val permissionList = ArrayList<String>()
        //拨号权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CALL_PHONE)
        }
        //权限集合不为空，重新申请权限
        if (permissionList.isNotEmpty()) {
            val permissions = permissionList.toTypedArray()
            requestPermission(activity, permissions, requestCode)
            isHavePermission = false
        }
        // True only when CALL_PHONE is already granted; otherwise the dialog is shown and false is
        // returned.
        return isHavePermission
    }

    /**
     * 检测录音权限
     * @param activity 检测的Activity
     * @param requestCode 权限请求码
     */
    fun checkMicrophonePermission(activity: Activity, requestCode: Int): Boolean {
        var isHavePermission = true
        val permissionList = ArrayList<String>()
        //录音权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO)
        }
        //权限集合不为空，重新申请权限
        if (permissionList.isNotEmpty()) {
            val permissions = permissionList.toTypedArray()
            // After RECORD_AUDIO is requested, the grant shows up only in the activity's result
            // callback with requestCode.
            requestPermission(activity, permissions, requestCode)
            isHavePermission = false
        }
        return isHavePermission
    }

    /**
     * 检测录制小视频权限
     * @param activity 检测的Activity
     * @param requestCode 权限请求码
     */
    fun checkRecordVideoPermission(activity: Activity, requestCode: Int): Boolean {
        // Needs four permissions at once: the microphone, the camera and both storage permissions;
        // any missing subset is requested together.
        var isHavePermission = true
        val permissionList = ArrayList<String>()
        //录音权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.RECORD_AUDIO)
        }
        //相机权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.CAMERA) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.CAMERA)
        }
        //读取存储空间权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        //写入存储空间权限
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PermissionChecker.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        //权限集合不为空，重新申请权限
        if (permissionList.isNotEmpty()) {
            val permissions = permissionList.toTypedArray()
            // For example, with only the microphone granted, the request holds camera, read
            // storage and write storage in that order, and the method returns false.
            requestPermission(activity, permissions, requestCode)
            isHavePermission = false
        }
        return isHavePermission
    }

    /**
     * 请求权限
     */
    private fun requestPermission(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // The request code is passed through unchanged, so the activity can tell which check a
        // result answers when several checks share one callback.
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

}
