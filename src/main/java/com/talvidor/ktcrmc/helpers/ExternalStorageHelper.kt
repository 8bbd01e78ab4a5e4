/*
 * Builds file locations under the app's own external storage folders (pictures, print models,
 * downloads, movies, logs, crashes) and reads, writes, measures and deletes files there. Each path
 * helper creates its folder if it is missing. Most helpers fall back to a fixed path when
 * getExternalFilesDir returns null, but the download and movie helpers return null instead.
 * saveImage, readFile and saveFile catch IOException, print it, and report failure as null or
 * false. The picture cache helpers use the same folder and fallback as createPhotoPath.
 */
package com.talvidor.ktcrmc.helpers

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

object ExternalStorageHelper {
    fun createPhotoPath(context: Context, name: String? = null): File {
        // getExternalFilesDir returns null when shared storage is unavailable, and the hard-coded
        // folder is used in that case.
        val photosDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File("/storage/emulated/0/Android/data/crmv/photos")
        if (! photosDir.exists()) {
            // mkdir creates only the last folder level, not missing parent folders.
            photosDir.mkdir()
        }
        // The default name is the current time in milliseconds since the epoch, so two calls
        // within the same millisecond get the same name.
        val photoName = name ?: "${Date().time}.jpeg"
        // This only builds the File object; nothing is created on disk until something writes to
        // it.
        return File(photosDir.absolutePath, photoName)
    }

    fun createPrintModelFilePath(context: Context, name: String): File {
        val printModelFileDir = context.getExternalFilesDir("PrintModels") ?: File("/storage/emulated/0/Android/data/crmv/printModel")
        if (! printModelFileDir.exists()) {
            printModelFileDir.mkdir()
        }
        return File(printModelFileDir.absolutePath, name)
    }

    /**
     * 创建一个下载路径
     */
    fun createDownloadPath(context: Context, name: String): File? {
        val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        // Unlike the photo and log helpers there is no fallback folder, so callers must handle the
        // null returned below.
        if (externalDir != null) {
            if (! externalDir.exists()) {
                externalDir.mkdir()
            }
            return File(externalDir, name)
        }
        return null
    }

    /**
     * 创建一个视频输出路径
     */
    fun createMoviesPath(context: Context, name: String): File? {
        val externalDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        if (externalDir != null) {
            if (! externalDir.exists()) {
                externalDir.mkdir()
            }
            return File(externalDir, name)
        }
        return null
    }

    /**
     * 创建一个Log输出路径
     */
    fun createLogPath(context: Context): File {
        val externalDir = context.getExternalFilesDir("Logs") ?: File("/storage/emulated/0/Android/data/crmv/logs")
        if (! externalDir.exists()) {
            externalDir.mkdir()
        }
        // Each call names a new log file after the current time in milliseconds.
        return File(externalDir, "${Date().time}.log")
    }

    fun createCrashPath(context: Context): File {
        val externalDir = context.getExternalFilesDir("Crashes") ?: File("/storage/emulated/0/Android/data/crmv/crashes")
        if (! externalDir.exists()) {
            externalDir.mkdir()
        }
        // Returns the crash folder itself, not a file inside it as the other create methods do.
        return externalDir
    }

    /**
     * 保存图片
     */
    fun saveImage(file: File, image: Bitmap): String? {
        return try {
            // use closes the stream even if compress throws. The path is returned once the stream
            // closes without an IOException.
            FileOutputStream(file).use { fos ->
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos)
            }
            file.absolutePath
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 读取文件
     */
    fun readFile(file: File): ByteArray? {
        if (! file.exists()) {
            return null
        }
        return try {
            file.inputStream().use { fis ->
                val baos = ByteArrayOutputStream()
                // at least one byte, so that an empty file still reaches end of stream
                val buffer = ByteArray(maxOf(fis.available(), 1))
                // available() is only an estimate, so the loop keeps reading until it gets -1. For
                // an empty file the one-byte buffer reads -1 at once and an empty array is
                // returned.
                var read = fis.read(buffer)
                while (read != - 1) {
                    baos.write(buffer, 0, read)
                    read = fis.read(buffer)
                }
                baos.toByteArray()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }


    /**
     * 写入文件
     */
    fun saveFile(file: File, data: ByteArray): Boolean {
        return try {
            file.outputStream().use { fos ->
                fos.write(data)
                // Flushing inside use means buffered bytes are written before the stream closes.
                fos.flush()
            }
            true
        } catch (ex: IOException) {
            ex.printStackTrace()
            false
        }
    }


    /**
     * 获取图片缓存大小
     */
    fun getPictureCacheSize(context: Context): Long {
        val rootDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File("/storage/emulated/0/Android/data/crmv/photos")
        var res = 0L
        if (rootDir.exists() && rootDir.isDirectory) {
            // Only direct children are summed. A subfolder adds its own length() value, not the
            // size of its contents.
            rootDir.listFiles().forEach { res += it.length() }
        }
        return res
    }

    /**
     * 清空图片缓存
     */
    fun clearPictureCache(context: Context): Boolean {
        val rootDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: File("/storage/emulated/0/Android/data/crmv/photos")
        if (rootDir.exists()) {
            // deleteRecursively removes the pictures folder itself as well, and returns false if
            // any entry could not be deleted. createPhotoPath recreates the folder on its next
            // call.
            return rootDir.deleteRecursively()
        }
        return false
    }

    /**
     * 获取文件大小
     */
    fun getFileSize(filePath: String): Long {
        val file = File(filePath)
        if (! file.exists()) return 0
        if (file.isDirectory) {
            var res = 0L
            // Recursion sums every nested file. For example, a folder holding a 10-byte file and a
            // subfolder with a 5-byte file gives 15.
            file.listFiles().forEach { res += getFileSize(it.absolutePath) }
            return res
        } else {
            return file.length()
        }
    }

    /**
     * 删除文件
     */
    fun deleteFile(file: File): Boolean {
        if (! file.exists()) {
            // A missing file gives false, the same result as a failed delete. File.delete also
            // fails on a folder that is not empty.
            return false
        }
        return file.delete()
    }
}
