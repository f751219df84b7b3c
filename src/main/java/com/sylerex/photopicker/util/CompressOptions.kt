package com.sylerex.photopicker.util

/**
 * How picked images are compressed: scaled to fit maxWidth x maxHeight and saved as JPEG of the
 * given quality (0..100), in the background when async is set.
 */
data class CompressOptions(
    val maxWidth: Int = 1280,
    val maxHeight: Int = 1280,
    val quality: Int = 80,
    val async: Boolean = false,
)
