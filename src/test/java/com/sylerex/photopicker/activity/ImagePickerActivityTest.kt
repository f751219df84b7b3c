/*
 * Robolectric tests of ImagePickerActivity as an app subclasses it: RecordingPicker records each
 * callback, and each test drives openFilePicker, the chooser dialog, permission results and
 * activity results, then checks what was recorded. Helpers write PNG files into the cache dir,
 * answer the activity the picker last started for a result, and deliver gallery picks as ClipData.
 * The tests cover the selection limit, cancelling, compression into the cache (inline, in the
 * background and on failure), the camera with its permission, a recreated activity and a cancelled
 * dialog.
 */
package com.sylerex.photopicker.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import com.sylerex.photopicker.R
import com.sylerex.photopicker.util.CompressOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The picker as an app subclasses it: it records what the picker hands back. */
class RecordingPicker : ImagePickerActivity() {
    /**
     * Each entry is the list of URIs handed back and whether they came from the camera.
     */
    val completed = mutableListOf<Pair<List<Uri>, Boolean>>()
    /**
     * Every other callback is kept as text in call order, so a test can compare the whole sequence
     * at once.
     */
    val events = mutableListOf<String>()

    override fun onCompleted(list: List<Uri>, fromCamera: Boolean) {
        completed += list to fromCamera
    }

    override fun onCancelled(fromCamera: Boolean) {
        events += "cancelled camera=$fromCamera"
    }

    override fun onCameraPermissionDenied() {
        events += "denied"
    }

    override fun onDismissDialog() {
        events += "dismissed"
    }

    override fun onCompressFullResult(successCount: Int, total: Int) {
        events += "compressed $successCount/$total"
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImagePickerActivityTest {
    /**
     * JUnit makes a new test instance for each test, so each gets its own created, started and
     * resumed activity.
     */
    private val picker = Robolectric.buildActivity(RecordingPicker::class.java).setup().get()

    @Before
    fun forgetTheLastTestsCacheDir() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Writes a blank bitmap, 200 by 100 unless given, as a lossless PNG into the picker's cache
     * dir and returns the file.
     */
    private fun image(name: String, width: Int = 200, height: Int = 100): File =
        File(picker.cacheDir, name).apply {
            outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

    /**
     * Takes the request the picker last started for a result, answers it with the given code and
     * data, and returns its intent so a test can check what the picker asked for.
     */
    private fun answer(resultCode: Int, data: Intent?): Intent {
        val started = shadowOf(picker).nextStartedActivityForResult
        shadowOf(picker).receiveResult(started.intent, resultCode, data)
        return started.intent
    }

    private fun pickFromGallery(vararg uris: Uri): Intent {
        picker.openFilePicker()
        val data = Intent().apply {
            // Every URI goes into ClipData and the first also into data, so the result holds the
            // picks whichever of the two the picker reads.
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            setData(uris[0])
        }
        return answer(Activity.RESULT_OK, data)
    }

    private fun clickInDialog(id: Int) {
        picker.openFilePicker()
        // Finds the dialog's rows by resource id, so a test can tap the camera or gallery row.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(id)!!.performClick()
    }

    @Test
    fun galleryPicksUpToTheLimitAndPassesImagesThrough() {
        picker.setMaxSelection(3)
        val uris = listOf(Uri.fromFile(image("a.png")), Uri.fromFile(image("b.png")))
        val intent = pickFromGallery(*uris.toTypedArray())
        // A limit of 3 must reach the request as EXTRA_PICK_IMAGES_MAX; the 2 picks come back in
        // order, flagged as not from the camera.
        assertEquals(3, intent.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0))
        assertEquals(listOf(uris to false), picker.completed)
    }

    @Test
    fun aLimitOfOneUsesTheSinglePicker() {
        picker.setMaxSelection(1)
        val uri = Uri.fromFile(image("a.png"))
        val intent = pickFromGallery(uri)
        // A limit of 1 must launch without EXTRA_PICK_IMAGES_MAX.
        assertFalse(intent.hasExtra(MediaStore.EXTRA_PICK_IMAGES_MAX))
        assertEquals(listOf(listOf(uri) to false), picker.completed)
    }

    @Test
    fun nothingPickedCancels() {
        picker.openFilePicker()
        answer(Activity.RESULT_CANCELED, null)
        // A cancelled result with no data must report a cancel with fromCamera false.
        assertEquals(listOf("cancelled camera=false"), picker.events)
    }

    @Test
    fun compressesPickedImagesIntoTheCache() {
        picker.setCompressOptions(CompressOptions(maxWidth = 50, maxHeight = 50))
        pickFromGallery(Uri.fromFile(image("big.png")))
        val compressed = picker.completed.single().first.single()
        // inJustDecodeBounds reads only the size and MIME type and decodes no pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(compressed.path, bounds)
        assertEquals(picker.cacheDir, File(compressed.path!!).parentFile)
        // The 200 by 100 source under a 50 by 50 bound must come out 50 wide, as JPEG, in the
        // cache dir; its height is not checked.
        assertEquals(50, bounds.outWidth)
        assertEquals("image/jpeg", bounds.outMimeType)
    }

    @Test
    fun compressesInTheBackgroundWhenAsked() {
        picker.setCompressOptions(CompressOptions(async = true))
        val source = Uri.fromFile(image("a.png"))
        pickFromGallery(source)
        val deadline = System.currentTimeMillis() + 10_000
        // The completion is expected on the main looper, so the loop sleeps and idles the main
        // looper until a pick completes or 10 seconds pass.
        while (picker.completed.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A URI other than the source shows that the compressed copy was handed back.
        assertNotEquals(source, picker.completed.single().first.single())
    }

    @Test
    fun aFailedCompressionFallsBackToTheSource() {
        picker.setCompressOptions(CompressOptions())
        // No file is written under this URI, so compression has nothing to read; the picker must
        // hand back the source and report 0 of 1 compressed.
        val missing = Uri.fromFile(File(picker.cacheDir, "missing.png"))
        pickFromGallery(missing)
        assertEquals(listOf(listOf(missing) to false), picker.completed)
        assertEquals(listOf("compressed 0/1"), picker.events)
    }

    @Test
    fun cameraAsksForPermissionThenTakesAPhotoThatSkipsCompression() {
        picker.setIsCameraEnabled(true)
        picker.setCompressOptions(CompressOptions())
        clickInDialog(R.id.upload_camera)
        // Without the CAMERA permission, tapping the camera row requests it; the test then grants
        // it and feeds the granted result back to the activity.
        val request = shadowOf(picker).lastRequestedPermission
        shadowOf(picker.application).grantPermissions(Manifest.permission.CAMERA)
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The photo's URI comes from EXTRA_OUTPUT of the camera request; answering OK with no data
        // must complete with that URI, flagged as from the camera and not compressed.
        val photo = answer(Activity.RESULT_OK, null).getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
        assertEquals("com.galbeto.core.contentprovider", photo!!.authority)
        assertEquals(listOf(listOf(photo) to true), picker.completed)
    }

    @Test
    fun cameraPhotosAreCompressedWhenAsked() {
        shadowOf(picker.application).grantPermissions(Manifest.permission.CAMERA)
        picker.setIsCameraEnabled(true)
        picker.setCompressFromCamera(true)
        picker.setCompressOptions(CompressOptions(maxWidth = 50, maxHeight = 50))
        clickInDialog(R.id.upload_camera)
        val photo = shadowOf(picker).nextStartedActivityForResult
        // Plays the camera app by writing a real PNG at the cache file that the output URI's last
        // segment names, so compression has an image to read.
        File(picker.cacheDir, photo.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.lastPathSegment!!).writeBytes(image("shot.png").readBytes())
        shadowOf(picker).receiveResult(photo.intent, Activity.RESULT_OK, null)
        // With setCompressFromCamera(true), 1 of 1 is compressed and the result is still flagged
        // as from the camera.
        assertEquals(listOf("compressed 1/1"), picker.events)
        assertTrue(picker.completed.single().second)
    }

    @Test
    fun aPhotoTakenWhileThePickerWasRecreatedIsKept() {
        shadowOf(picker.application).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(RecordingPicker::class.java).setup()
        controller.get().setIsCameraEnabled(true)
        controller.get().openFilePicker()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.upload_camera)!!.performClick()
        val camera = shadowOf(controller.get()).nextStartedActivityForResult.intent
        // The result goes to the recreated activity, which must still know the pending photo's
        // output URI to complete with it.
        shadowOf(controller.recreate().get()).receiveResult(camera, Activity.RESULT_OK, null)
        // After recreate, controller.get() returns the new activity, so the completion is checked
        // there.
        assertEquals(listOf(listOf(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)) to true), controller.get().completed)
    }

    @Test
    fun deniedCameraPermissionIsReported() {
        picker.setIsCameraEnabled(true)
        clickInDialog(R.id.upload_camera)
        val request = shadowOf(picker).lastRequestedPermission
        // A denied result must report only onCameraPermissionDenied.
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("denied"), picker.events)
    }

    @Test
    fun cancellingTheDialogIsReported() {
        picker.setIsCameraEnabled(true)
        picker.openFilePicker()
        ShadowAlertDialog.getLatestAlertDialog().cancel()
        // Dialog.cancel runs its listeners through messages on the main looper, so the looper is
        // idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("dismissed"), picker.events)
    }
}
