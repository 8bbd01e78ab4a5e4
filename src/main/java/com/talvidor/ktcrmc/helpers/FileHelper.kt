/*
 * Converts between file paths and content URIs, shrinks images to JPEGs of about 200 KB, opens
 * documents in other apps, and saves bitmaps to the shared gallery. toRelativePath and
 * toRelativePathOfVideo look up a media row by its file path and insert one if none exists.
 * getRealPathFromUri goes the other way: it picks a content URI based on the document provider's
 * authority and reads the _data column through getDataColumn. compressImage and getCompressBitmap
 * follow the same steps: read the image bounds, subsample relative to the width from
 * DeviceHelper.getWidthPixels, decode as RGB_565, then lower the JPEG quality until the output
 * fits. The first writes the result over the source file through ExternalStorageHelper.saveImage;
 * the second returns the bytes.
 */
package com.talvidor.ktcrmc.helpers

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.talvidor.crmv.helper.DeviceHelper

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Locale

object FileHelper {
    fun toRelativePath(context: Context, absolutePath: String): Uri? {
        // An empty path returns null before the content resolver is touched.
        if (absolutePath.isEmpty()) {
            return null
        }
        // Looks for an existing image row whose _data column equals the given path exactly.
        val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), "${MediaStore.Images.Media.DATA}=?", arrayOf(absolutePath), null)
        if (cursor != null && cursor.moveToFirst()) {
            val idxID = cursor.getColumnIndex(MediaStore.Images.Media._ID)
            val id = cursor.getInt(idxID)
            cursor.close()
            // A found row becomes a content URI ending in its id; for example, id 42 gives the
            // images URI with /42 appended.
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id.toString())
        } else {
            cursor?.close()
            val values = ContentValues()
            values.put(MediaStore.Images.Media.DATA, absolutePath)
            // When no row exists, one is inserted that carries only the path. insert returns the
            // new row's URI, or null if nothing was inserted.
            return context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
    }

    /**
     * Same lookup-or-insert steps as toRelativePath, run against the video table.
     */
    fun toRelativePathOfVideo(context: Context, absolutePath: String): Uri? {
        if (absolutePath.isEmpty()) {
            return null
        }
        val cursor = context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID), "${MediaStore.Video.Media.DATA}=?", arrayOf(absolutePath), null)
        if (cursor != null && cursor.moveToFirst()) {
            val idxID = cursor.getColumnIndex(MediaStore.Video.Media._ID)
            val id = cursor.getInt(idxID)
            cursor.close()
            return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id.toString())
        } else {
            cursor?.close()
            val values = ContentValues()
            values.put(MediaStore.Video.Media.DATA, absolutePath)
            return context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        }
    }

    fun compressImage(context: Context, srcPath: String): String {
        if (srcPath.isEmpty()) {
            // An empty string signals every failure: empty path, missing file, an undecodable
            // result, or a failed save.
            return ""
        }
        val file = File(srcPath)
        if (! file.exists()) {
            return ""
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
        // allocated.
        BitmapFactory.decodeFile(srcPath, options)

        val deviceWidth = DeviceHelper.getWidthPixels(context)
        // This is integer division. A 4000-pixel-wide image with a width value of 1080 gives 3,
        // which the decoder rounds down to a power of two, 2, so the decoded width is 2000. An
        // image narrower than that width gives 0, which the decoder treats as 1.
        options.inSampleSize = options.outWidth / deviceWidth

        options.inJustDecodeBounds = false
        // RGB_565 stores 2 bytes per pixel and has no alpha, half the memory of ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565

        val bitmap = BitmapFactory.decodeFile(srcPath, options)
        var quality = 80
        val outputStream = ByteArrayOutputStream()
        // The first pass encodes at 80, the same value quality starts at.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)

        var length = outputStream.toByteArray().size

        // Shrinks quality by a fifth each pass until the JPEG is at most 200 KB: 80, 64, 51, 41
        // and so on. Rounding stops the quality at 2, so an image still too large then is kept at
        // that quality.
        while (length > 204800 && quality > 2) {
            quality = Math.round(quality * 0.8).toInt()
            // reset discards the previous encoding, so length measures only the current pass.
            outputStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            length = outputStream.toByteArray().size
        }

        // Decoding the compressed bytes gives a bitmap that carries the quality loss of the last
        // pass.
        val newBitmap = BitmapFactory.decodeStream(ByteArrayInputStream(outputStream.toByteArray()))
        outputStream.close()
        if (newBitmap == null) {
            return ""
        } else {
            // saveImage re-encodes this bitmap as a JPEG at quality 100 and writes it over the
            // source file. It returns that file's absolute path, or an empty string if an
            // IOException occurs.
            return ExternalStorageHelper.saveImage(file, newBitmap) ?: ""
        }

    }

    /**
     * Runs the same decode and quality loop as compressImage but leaves the source file alone and
     * returns the final JPEG bytes. It returns null for an empty path or a missing file.
     */
    @Throws(IOException::class)
    fun getCompressBitmap(context: Context, srcPath: String): ByteArray? {
        if (srcPath.isEmpty()) {
            return null
        }
        val file = File(srcPath)
        if (! file.exists()) {
            return null
        }
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcPath, options)
        val deviceWidth = DeviceHelper.getWidthPixels(context)
        options.inSampleSize = options.outWidth / deviceWidth
        options.inJustDecodeBounds = false
        options.inPreferredConfig = Bitmap.Config.RGB_565
        val bitmap = BitmapFactory.decodeFile(srcPath, options)
        var quality = 80
        val outputStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
        var length = outputStream.toByteArray().size
        while (length > 200 * 1024 && quality > 2) {
            quality = Math.round(quality * 0.8).toInt()
            outputStream.reset()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
            length = outputStream.toByteArray().size
        }
        BitmapFactory.decodeStream(ByteArrayInputStream(outputStream.toByteArray()))
        outputStream.close()
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
        // close.
        return outputStream.toByteArray()
    }

    /**
     * 打开文档
     */
    fun openOfficeFile(context: Context, file: File): Boolean {
        if (! file.exists()) {
            return false
        }
        val path = file.absolutePath
        // The extension is the text after the last dot and is matched case-sensitively, so
        // "Report.PDF" gives "PDF", which matches no entry and returns false. A path without a dot
        // yields the whole path, which also returns false.
        val ext = path.split(".").last()
        val dataType = when (ext) {
            "pdf" -> "application/pdf"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> "application/vnd.ms-powerpoint"
            "pptx" -> "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            else -> return false
        }
        val intent = Intent(Intent.ACTION_VIEW)
        // NEW_TASK allows a Context that is not an Activity to start the viewer.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val uri = FileProvider.getUriForFile(context, "com.talvidor.ktcrmc.fileprovider", file)
            intent.setDataAndType(uri, dataType)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        } else {
            // Before Android N a plain file URI can be handed to other apps.
            intent.setDataAndType(Uri.fromFile(file), dataType)
        }
        context.startActivity(intent)
        return true
    }

    /**
     * 保存图片到相册
     */
    fun saveToAlbum(context: Context, bitmap: Bitmap, picName: String): Boolean {
        val url = MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, picName, null)
        // insertImage returns the URL of the new media row as a string, or null if the insert
        // failed.
        return url != null && url.isNotEmpty()
    }

    /**
     * 获取相册照片绝对路径
     */
    fun getFilePathOfAlbum(context: Context, fileUri: Uri): String? {
        // A URI without a path returns null. The id is the text after the last colon:
        // "/document/image:42" gives "42", and a path with no colon is used whole.
        val parts = fileUri.path?.split(":") ?: return null
        val imageId = parts.last()
        val cursor = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.DATA), "${MediaStore.Images.Media._ID}=?", arrayOf(imageId), null)
        // An empty cursor, when no image has that id, gives null.
        val imagePath = if (cursor?.moveToFirst() == true) cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) else null
        cursor?.close()
        return imagePath
    }

    /**
     * 通过 uri 获取绝对路径
     */
    fun getRealPathFromUri(context: Context, uri: Uri): String? {
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents" == uri.authority) {// ExternalStorageProvider
                val docId: String = DocumentsContract.getDocumentId(uri)
                val split: List<String> = docId.split(":")
                val type: String = split.first()
                return when (type.lowercase(Locale.getDefault())) {
                    "primary" -> {
                        // A "primary" document lies under the root of the primary shared storage.
                        "${Environment.getExternalStorageDirectory().absolutePath}/${split[1]}"
                    }
                    else -> {
                        null
                    }
                }

            } else if ("com.android.providers.downloads.documents" == uri.authority) {// DownloadsProvider
                val id: String = DocumentsContract.getDocumentId(uri)
                // Only numeric download document ids name a row there; other ids give null.
                val contentUri: Uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id.toLongOrNull() ?: return null)
                // Reads the _data column of the numbered row in the public downloads table.
                return getDataColumn(context, contentUri, null, null)
            } else if ("com.android.providers.media.documents" == uri.authority) {// MediaProvider
                val docId: String = DocumentsContract.getDocumentId(uri)
                val split: List<String> = docId.split(":")
                val type: String = split[0]
                // The type prefix picks the table: "image:42" queries the image table for _id 42.
                // Any unknown type uses the Files table of the external volume.
                val contentUri: Uri = when (type) {
                    "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL)
                }
                val selection = arrayOf(split[1])
                return getDataColumn(context, contentUri, "_id=?", selection)
            }
        } else if (uri.scheme?.lowercase(Locale.getDefault()) == "content") {// MediaStore (and general)
            // Content URIs that are not document URIs are queried directly for their _data column.
            return getDataColumn(context, uri, null, null)
        } else if (uri.scheme?.lowercase(Locale.getDefault()) == "file") {// File
            // A file URI already carries the filesystem path.
            return uri.path
        }
        // Other document authorities and other schemes return null.
        return null
    }

    /**
     * 获取数据库表中的 _data 列，即返回Uri对应的文件路径
     */
    fun getDataColumn(context: Context, uri: Uri, selection: String?, selectionArgs: Array<String>?): String? {
        var path: String? = null;
        //查询的列
        val projection = arrayOf(MediaStore.Files.FileColumns.DATA)
        var cursor: Cursor? = null
        try {
            // Any exception is caught and printed, and null is returned. Examples are a
            // SecurityException from the provider or a missing column from getColumnIndexOrThrow.
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)
            if (cursor?.moveToFirst() ?: false) {
                //获取列索引
                val columnIndex = cursor?.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA)
                path = columnIndex?.let { cursor?.getString(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The finally block closes the cursor on every path, including after an exception.
            cursor?.close()
        }
        return path
    }
}
