/*
 * Reads a video's width-to-height ratio from its metadata and decodes bitmaps from streams or file
 * paths. Decode and metadata errors give a fallback (ratio 1 or null bitmap) instead of reaching
 * the caller.
 */
package com.util.library

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

fun getVideoAspectRatio(context: Context, mediaPath: String): Float {
    var ratio = 1f
    val retriever = MediaMetadataRetriever()
    try {
        // The retriever gets the file descriptor inside use, so the stream closes as soon as
        // setDataSource returns.
        FileInputStream(File(mediaPath).absolutePath).use { retriever.setDataSource(it.fd) }

        val height = java.lang.Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
        val width = java.lang.Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))

        // Example: width 1920 and height 1080 give about 1.78; a missing key makes parseFloat
        // throw, which leaves ratio at 1.
        ratio = width / height
    } catch (e: Exception) {
        // unreadable metadata keeps the default ratio of 1
    } finally {
        // Runs on success and failure alike, so the retriever is always freed.
        retriever.release()
    }
    return ratio
}



fun decodeBitmapStream(inputStream: InputStream): Bitmap? {
    var ret: Bitmap? = null
    val options = BitmapFactory.Options()
    options.inPurgeable = true
    options.inInputShareable = true
    try {
        // Any Throwable from decoding, out-of-memory errors included, is swallowed and null is
        // returned.
        ret = BitmapFactory.decodeStream(inputStream, null, options)
    } catch (e: Throwable) {
    }

    return ret
}

fun decodeBitmapFile(file: String): Bitmap? {
    var ret: Bitmap? = null
    var inputStream: FileInputStream? = null
    try {
        // A missing file makes this constructor throw to the caller; finally closes the stream
        // only if it was opened.
        inputStream = FileInputStream(file)
        ret = decodeBitmapStream(inputStream)
    } finally {
        inputStream?.close()
    }
    return ret
}
