package com.sylerex.photopicker.data

/**
 * The steps of a pick that ImagePickerActivity reports; override those to be counted.
 */
interface StatisticsListener {
    fun onGalleryOpened() {}

    fun onGalleryAddClicked(count: Int) {}

    fun onCameraClicked() {}

    fun onCameraPermissionState(granted: Boolean) {}

    fun onCameraPermissionRequest() {}

    fun onCameraPermissionGranted(granted: Boolean) {}

    fun onCameraAddClicked(count: Int) {}

    fun onCameraBackClicked() {}

    fun onCompressResult(success: Boolean) {}

    fun onCompressFullResult(successCount: Int, total: Int) {}
}
