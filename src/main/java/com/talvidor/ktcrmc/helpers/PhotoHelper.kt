/*
 * Builds Intents for taking a photo, picking one image, picking several images, and recording
 * video. Each builder returns null when its permission check fails, and the caller must handle
 * that null and launch the Intent itself. The multi-pick path sets up one shared ImagePicker the
 * first time it runs, with a Picasso-based loader, and later calls only change its selection
 * limit. saveImage decodes an image from a Uri and writes it to a new photo file.
 */
package com.talvidor.ktcrmc.helpers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.widget.ImageView
import androidx.core.content.FileProvider
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.loader.ImageLoader
import com.lzy.imagepicker.ui.ImageGridActivity
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.talvidor.crmv.helper.PermissionHelper
import com.talvidor.ktcrmc.R
import java.io.File

/**
 *
 * 拍照、打开相册助手类
 *
 */

object PhotoHelper {

    /**
     * 打开照相机
     *
     * @return 调相机的Intent
     */
    fun goCamera(activity: Activity, file: File): Intent? {

        // A null result tells the caller not to start the camera.
        if (!PermissionHelper.checkPhotographPermission(activity, 0)) {
            return null
        }

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, "com.talvidor.ktcrmc.fileprovider", file))
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } else {
            // Before N a plain file Uri is accepted as the output target.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
        }
        return intent
    }


    /**
     * 打开相册
     *
     * @return 调相册的Intent
     */
    fun goAlbum(activity: Activity): Intent? {

        if (!PermissionHelper.checkReadAndWriteStoragePermission(activity, 0)) {
            return null
        }

        // This asks for one image of any image type; the picker app chooses how it is shown.
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            type = "image/*"
        }
        return intent
    }


    /**
     * 打开相册，选择多张图片
     *
     * @param maxNum 最大选择图片数量
     */
    fun goAlbumOfMany(activity: Activity, maxNum: Int): Intent? {

        // From Android Q, this falls back to the single-image picker: maxNum is ignored and no
        // permission check runs here beyond the one in goAlbum.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return goAlbum(activity)
        }

        if (!PermissionHelper.checkReadAndWriteStoragePermission(activity, 0)) {
            return null
        }

        // The picker is set up only once; later calls reuse it and only update the limit.
        if (imagePicker == null) {
            imagePicker = ImagePicker.getInstance()?.apply {
                imageLoader = PicassoImageLoader()
                isShowCamera = false
                isSaveRectangle = true
            }
        }
        // A limit below 1 becomes 1, e.g. 0 gives 1 and 5 stays 5.
        imagePicker?.selectLimit = if (maxNum > 0) maxNum else 1

        return Intent(activity, ImageGridActivity::class.java)
    }


    /**
     * 录制视频
     */
    fun goRecordVideo(activity: Activity): Intent? {

        if (!PermissionHelper.checkRecordVideoPermission(activity, 0)) {
            return null
        }

        val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
            // Quality 1 asks for high quality; the duration limit is given in seconds, here 30.
            putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30)
        }
        return intent
    }


    /**
     * 将图片保存到照片目录
     */
    fun saveImage(context: Context, uri: Uri): String? {
        // The whole bitmap is decoded into memory before it is written, and the result of
        // ExternalStorageHelper.saveImage is returned as is.
        val bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
        val file = ExternalStorageHelper.createPhotoPath(context)
        return ExternalStorageHelper.saveImage(file, bitmap)
    }


    /**
     * Held by the object for the life of the process and shared by every goAlbumOfMany call.
     */
    private var imagePicker: ImagePicker? = null


    /**
     * Lets the picker show thumbnails and previews through Picasso.
     */
    private class PicassoImageLoader : ImageLoader {

        /**
         * Nothing is cleared here; both loads below skip Picasso's memory cache anyway.
         */
        override fun clearMemoryCache() {
        }

        /**
         * The default image is shown while loading and on error, and the picture is scaled to fit
         * inside width by height with its aspect ratio kept.
         */
        override fun displayImage(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
            Picasso.get()
                    .load(Uri.fromFile(File(path)))
                    .placeholder(R.mipmap.default_image)
                    .error(R.mipmap.default_image)
                    .resize(width, height)
                    .centerInside()
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imageView)
        }

        /**
         * Same as displayImage but with no placeholder or error image.
         */
        override fun displayImagePreview(activity: Activity, path: String, imageView: ImageView, width: Int, height: Int) {
            Picasso.get()
                    .load(Uri.fromFile(File(path)))
                    .resize(width, height)
                    .centerInside()
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .into(imageView)
        }
    }
}
