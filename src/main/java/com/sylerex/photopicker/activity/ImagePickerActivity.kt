/*
 * Lets a subclassed screen pick images from the system photo picker or take one with the camera,
 * optionally compress them, tag each with an EXIF source, and hand the resulting URIs to
 * overridable callbacks. openFilePicker is the entry point: it goes straight to the gallery or
 * shows a gallery/camera dialog. Every result-launcher callback ends in compress or onCancelled,
 * and compress always ends in onCompleted after prepareUri. The camera path stores its target URI
 * in the uri field before launching, so the result callback and a recreated activity can still
 * find it. Statistics events go to statisticsListener, which onCreate sets to the activity itself.
 */
package com.sylerex.photopicker.activity

import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.sylerex.photopicker.R
import com.sylerex.photopicker.data.StatisticsListener
import com.sylerex.photopicker.util.CompressOptions
import com.sylerex.photopicker.util.ImageCompressManager
import java.io.File
import java.util.Calendar

/**
 * Abstract so that a subclass supplies the StatisticsListener methods; the configuration setters
 * should be called before openFilePicker, since each launch reads the current settings.
 */
abstract class ImagePickerActivity : AppCompatActivity(), StatisticsListener {

    private var mIsCameraEnabled = false
    private var mCompressFromCamera = false
    /**
     * A value of 1 selects the single-image picker in galleryPicker; any other value selects the
     * multiple picker.
     */
    private var mMaxSelection = 2
    private var mCompressOptions: CompressOptions? = null

    /**
     * Holds the camera output URI between openCamera and the camera result; saved and restored
     * across recreation.
     */
    var uri: Uri? = null
    var statisticsListener: StatisticsListener? = null

    open fun onCancelled(fromCamera: Boolean) {}

    open fun onCameraPermissionDenied() {}

    open fun onDismissDialog() {}

    open fun onCompleted(list: List<Uri>, fromCamera: Boolean) {}

    fun setIsCameraEnabled(isCameraEnabled: Boolean) {
        mIsCameraEnabled = isCameraEnabled
    }

    fun setCompressOptions(compressOptions: CompressOptions) {
        mCompressOptions = compressOptions

    }

    /**
     * Also writes the shared itemsCount, which createIntent reads at launch time, so the limit
     * applies even though multiplePickLauncher was built with the initial value of 2.
     */
    fun setMaxSelection(count: Int) {
        mMaxSelection = count
        PickMultipleVisualMediaExtended.itemsCount = mMaxSelection
    }

    fun setCompressFromCamera(compressFromCamera: Boolean) {
        mCompressFromCamera = compressFromCamera

    }

    /**
     * This overload runs only for activities created in persistable mode, so the listener is
     * assigned in both overloads.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        statisticsListener = this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statisticsListener = this
        // The camera's photo URI outlives a recreation while the camera app is open.
        savedInstanceState?.getParcelable<Uri>("uri")?.let { uri = it }
    }

    /**
     * Saving a null uri is harmless: onCreate's let then leaves the field unset.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("uri", uri)
    }

    //== Core logic ==
    private fun openFileGalleryPicker() {
        statisticsListener?.onGalleryOpened()
        galleryPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }


    /**
     * Registered in a property initializer so registration happens during construction, before the
     * activity is started, which the Activity Result API requires.
     */
    private val multiplePickLauncher =
        registerForActivityResult(
            PickMultipleVisualMediaExtended(mMaxSelection),
        ) { uris ->
            if (!uris.isNullOrEmpty()) {
                Log.d("PhotoPicker", "Selected URI: $uris")
                statisticsListener?.onGalleryAddClicked(uris.size)
                compress(uris.toList(), false)
            } else {
                Log.d("PhotoPicker", "No media selected")
                onCancelled(false)
            }
        }

    private val singlePickLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) {
                Log.d("PhotoPicker", "Selected URI: $uri")
                statisticsListener?.onGalleryAddClicked(1)
                compress(listOf(uri), false)
            } else {
                Log.d("PhotoPicker", "No media selected")
                onCancelled(false)
            }
        }

    /**
     * Evaluated on every access, so a later setMaxSelection call changes which launcher the next
     * gallery open uses.
     */
    private val galleryPicker
        get() = if (mMaxSelection == 1)
            singlePickLauncher
        else
            multiplePickLauncher

    /**
     * Skips compression when no options are set, or for camera images unless
     * setCompressFromCamera(true) was called; in both cases the original URIs are only tagged and
     * passed on.
     */
    private fun compress(uris: List<Uri>, fromCamera: Boolean) {
        (mCompressOptions ?: run {
            onCompleted(
                uris.map { uri ->
                    prepareUri(uri, fromCamera)
                },
                fromCamera
            )
            return
        }).also {
            if (fromCamera && !mCompressFromCamera) {
                onCompleted(uris.map { uri ->
                    prepareUri(uri, fromCamera)
                }, fromCamera)
                return
            }
        }

        // Async and sync branches build the same list; the async one reports through the callback
        // instead of returning.
        if (mCompressOptions!!.async) {
            ImageCompressManager.resizeImagesAsync(
                this,
                uris,
                mCompressOptions!!,
                {},
                { results ->

                    val uriArray = arrayListOf<Uri>()
                    // A failed item falls back to its original baseFile, so the output keeps one
                    // URI per result and the caller never loses an image.
                    results.forEach {
                        if (it.success()) {
                            uriArray.add(it.result!!)
                        } else {
                            uriArray.add(it.baseFile)
                        }
                        statisticsListener?.onCompressResult(it.success())
                    }
                    // For example, 3 results with 2 successes report (2, 3).
                    statisticsListener?.onCompressFullResult(results.count { it.success() }, results.size)
                    onCompleted(uriArray.map { uri ->
                        prepareUri(uri, fromCamera)
                    }, fromCamera)
                }
            )
        } else {
            val results = ImageCompressManager.resizeImagesSync(
                this,
                uris,
                mCompressOptions!!,
                {},
            )
            val uriArray = arrayListOf<Uri>()
            results.forEach {
                if (it.success()) {
                    uriArray.add(it.result!!)
                } else {
                    uriArray.add(it.baseFile)
                }
                statisticsListener?.onCompressResult(it.success())

            }
            statisticsListener?.onCompressFullResult(results.count { it.success() }, results.size)
            onCompleted(uriArray.map { uri ->
                prepareUri(uri, fromCamera)
            }, fromCamera)
        }
    }

    //Set "source" attr to temp exif data
    private fun prepareUri(uri: Uri, fromCamera: Boolean): Uri {
        // Any failure while reading or writing EXIF is ignored and the URI is returned untouched,
        // so tagging never blocks completion.
        try {
            // A content URI has no file path, so its image is opened through the resolver.
            val descriptor = if (uri.scheme == ContentResolver.SCHEME_CONTENT) contentResolver.openFileDescriptor(uri, "rw") else null
            descriptor.use {
                // A non-content URI, such as a file URI, is opened by its path; a null path gives
                // an empty string, which fails and lands in the catch.
                val exif = if (descriptor != null) ExifInterface(descriptor.fileDescriptor) else ExifInterface(uri.path ?: "")
                exif.setAttribute("UserComment", if (fromCamera) "camera" else "gallery")
                // Writes the UserComment tag back to the image, which is why the descriptor is
                // opened in "rw" mode.
                exif.saveAttributes()
            }
        } catch (_: Exception) {
        }

        return uri
    }

    //== Camera ==

    private fun proceedFromCamera() {
        // A null uri, for example after a recreation without a saved value, is reported as a
        // camera cancellation.
        uri?.let { uri ->
            compress(listOf(uri), true)
        }
        uri ?: run {
            onCancelled(true)
        }
    }

    /**
     * TakePicture reports only success; the image itself is already written to the URI passed at
     * launch.
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            statisticsListener?.onCameraAddClicked(1)
            proceedFromCamera()
        } else {
            statisticsListener?.onCameraBackClicked()
            onCancelled(true)
        }
    }

    /**
     * On grant, this calls openCamera again, whose permission check now passes and launches the
     * camera.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        statisticsListener?.onCameraPermissionGranted(isGranted)
        if (isGranted) {
            openCamera()
        } else {
            onCameraPermissionDenied()
        }
    }

    private fun openCamera() {
        statisticsListener?.onCameraClicked()

        // Without the camera permission the camera is not launched here; permissionLauncher's
        // callback continues the flow.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            statisticsListener?.onCameraPermissionState(false)
            permissionLauncher.launch(android.Manifest.permission.CAMERA)
            statisticsListener?.onCameraPermissionRequest()
        } else {
            statisticsListener?.onCameraPermissionState(true)
            // The file name comes from the current time in milliseconds, so each capture gets a
            // new file in the app cache.
            val photoFile = File(
                cacheDir,
                "${Calendar.getInstance().timeInMillis}.png"
            )
            // The authority must match a FileProvider declared by the app, or getUriForFile
            // throws.
            val photoURI = FileProvider.getUriForFile(
                this,
                "${packageName}.contentprovider",
                photoFile
            )
            // Stored before launching because the camera result callback only receives a success
            // flag.
            uri = photoURI
            cameraLauncher.launch(photoURI)
        }
    }

    //== UI ==

    fun openFilePicker() {
        // With the camera disabled no dialog is shown and the gallery opens directly.
        if (!mIsCameraEnabled) {
            openFileGalleryPicker()
            return
        }

        val dialogBuilder = AlertDialog.Builder(this)
        val dialogLayout = layoutInflater.inflate(R.layout.fragment_image_upload_dialog, null)
        dialogBuilder.setView(dialogLayout)

        val dialog = dialogBuilder.create()
        dialogLayout.findViewById<View>(R.id.upload_gallery).setOnClickListener {
            dialog.dismiss()
            openFileGalleryPicker()
        }

        dialogLayout.findViewById<View>(R.id.upload_camera).setOnClickListener {
            dialog.dismiss()
            openCamera()
        }
        // dismiss() calls from the two buttons do not trigger this listener; only back presses or
        // outside touches do.
        dialog.setOnCancelListener {
            onDismissDialog()
        }
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Extends the multiple picker so the selection limit is read from a shared, mutable count
     * rather than fixed at construction.
     */
    class PickMultipleVisualMediaExtended(maxItems: Int) :
        ActivityResultContracts.PickMultipleVisualMedia(maxItems) {

        /**
         * Shared by every instance; the last value written by init or setMaxSelection wins.
         */
        companion object {
            var itemsCount = 10
        }

        init {
            itemsCount = maxItems
        }

        /**
         * Both branches put the same extra, so the limit comes from itemsCount at the moment of
         * launch whatever the SDK level.
         */
        override fun createIntent(context: Context, input: PickVisualMediaRequest): Intent {
            val intent = super.createIntent(context, input)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // If we're on T+, we can add the extra we need
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, itemsCount)
            } else {
                intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, itemsCount)
            }

            return intent
        }
    }
}
