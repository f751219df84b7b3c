/*
 * Compresses images into the app's cache: each source is decoded at a power-of-two sample size,
 * scaled to fit the bounds in CompressOptions and saved as a JPEG. resizeImagesSync works through
 * the list on the calling thread, turning a failure into a null result; resizeImagesAsync runs it
 * on an IO coroutine and posts the full list to the main thread.
 */
package com.sylerex.photopicker.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Compresses images into the app's cache, one JPEG file per source image.
 */
object ImageCompressManager {

    /** The outcome for one image: result is the compressed file, null when it failed. */
    class CompressResult(val baseFile: Uri, val result: Uri?) {
        fun success() = result != null
    }

    /** Compresses on the calling thread; onProgress gets the number of images done so far. */
    fun resizeImagesSync(
        context: Context,
        uris: List<Uri>,
        options: CompressOptions,
        onProgress: (Int) -> Unit,
    ): List<CompressResult> = uris.mapIndexed { index, uri ->
        CompressResult(uri, runCatching { compress(context, uri, options, index) }.getOrNull()).also {
            // Failures count too, so three uris give 1, 2, 3; in the async path this runs on the
            // IO thread.
            onProgress(index + 1)
        }
    }

    /** Compresses in the background and hands the results to onCompleted on the main thread. */
    fun resizeImagesAsync(
        context: Context,
        uris: List<Uri>,
        options: CompressOptions,
        onProgress: (Int) -> Unit,
        onCompleted: (List<CompressResult>) -> Unit,
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val results = resizeImagesSync(context, uris, options, onProgress)
            withContext(Dispatchers.Main) {
                onCompleted(results)
            }
        }
    }

    private fun compress(context: Context, uri: Uri, options: CompressOptions, index: Int): Uri? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Unreadable or non-image sources leave no size and end as a null result.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // Doubles while the halved size still reaches a bound: 4000x3000 into 1280x1280 stops at
        // 2, since a quarter is 1000x750.
        while (bounds.outWidth / (sampleSize * 2) >= options.maxWidth || bounds.outHeight / (sampleSize * 2) >= options.maxHeight) {
            sampleSize *= 2
        }
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return null
        // Capped at 1, so small images are not enlarged; a 2000x1500 decode gives 0.64, hence
        // 1280x960.
        val scale = minOf(1f, options.maxWidth.toFloat() / decoded.width, options.maxHeight.toFloat() / decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt().coerceAtLeast(1), (decoded.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            decoded
        }
        // The index keeps names distinct within a batch written in one millisecond.
        val file = File(context.cacheDir, "compressed_${System.currentTimeMillis()}_$index.jpg")
        val saved = file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, it) }
        return if (saved) Uri.fromFile(file) else null
    }
}
