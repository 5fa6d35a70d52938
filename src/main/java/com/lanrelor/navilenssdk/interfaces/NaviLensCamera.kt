package com.lanrelor.navilenssdk.interfaces

import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import com.lanrelor.navilenssdk.helpers.JniBridge
import java.util.concurrent.Executor
import java.util.concurrent.Executors

interface NaviLensCamera {

  /**
   * Performs a cam or image scan using the current configurations
   */
  fun startCapture()

  /**
   * Stops camera or image scanner
   */
  fun stopCapture()

  var preview: Boolean

  /**
   * Turn flash on/off (only for cameras)
   */
  var flash: Boolean

  /**
   * Sets the max value for the camera's ISO luminosity adjustment
   */
  var maxIso: Int

  /**
   * Sets the min value for the camera's ISO luminosity adjustment
   */
  var minIso: Int

  /**
   * Last value used for the camera's ISO luminosity adjustment
   */
  var lastIso: Int

  /**
   * Last measured luminosity value
   */
  val lastLuminosity: Int

  var scannerPreviewProportion: Float

  var codeToFilter: String?

  var debug: Boolean

  var processLuminosity: Boolean

  /**
   * Current FPS value, can be used for
   * debugging and informational purposes.
   */
  val FPS: Int

  var scanResolution: Size

  var zoom: Float
  var leftOffset: Int
  var topOffset: Int

  /**
   * Get/set the camera used to scan for NaviLens
   */
  var currentCameraId: String?

  /**
   * Sets the max value for the camera's analog ISO luminosity adjustment
   */
  var maxAnalogIso: Int

  fun addCameraTarget(surface: Surface)
  fun removeCameraTarget(surface: Surface)

  /**
   * Stateless entry points into the native library, plus lazily created shared background threads.
   */
  companion object {
    private var cameraHandlerInstance: Handler? = null
    private var handlerInstance: Handler? = null
    private var executorInstance: Executor? = null

    /**
     * Get the current FPS from the library
     */
    fun getFPS(): Float {
      // Read from the native library; this differs from the Int FPS property counted per instance.
      return JniBridge().getFPS()
    }

    /**
     * Get the NaviLens library app internal version
     */
    fun getLibraryVersionNumber(): Int {
      return JniBridge().getVersionNumber()
    }

    /**
     * Get the NaviLens library app external version
     */
    fun getLibraryVersionName(): String {
      return JniBridge().getVersionStr() ?: ""
    }

    /**
     * Get the NaviLens library app binary architecture
     */
    val architecture: Int
      get() = JniBridge().getArchitecture()

    /**
     * Enables/disables the generate colors array. It will be available inside Tag objects
     */
    fun setGenerateColorsArray(enabled: Boolean) {
      JniBridge().setGenerateColorsArray(enabled)
    }

    /**
     * Enables/disables the generate transformation array. It will be available inside Tag objects
     */
    fun setGenerateTransformationArray(enabled: Boolean) {
      JniBridge().setGenerateTransformationArray(enabled)
    }

    /**
     * Enables/disables the shouldRemoveDuplicateCodes
     */
    fun shouldRemoveDuplicateCodes(remove: Boolean) {
      JniBridge().shouldRemoveDuplicateCodes(remove)
    }

    /**
     * Enables/disables the setOnlyInScreenTags
     */
    fun setOnlyInScreenTags(enabled: Boolean) {
      JniBridge().setOnlyInScreenTags(enabled)
    }

    /**
     * Activates the sdk library with the given key
     */
    fun activateLibrary(key:String) {
      JniBridge().activate(key)
    }

    /**
     * Clears all previously scanned tags
     */
    fun clearTrackedTags() {
      JniBridge().clearTrackedTags()
    }

    /**
     * Configures the time to maintain a NaviLens in memory after not being detected
     */
    fun setTrackingTime(time: Int) {
      JniBridge().setTrackingTime(time)
    }

    // A single-thread pool, so submitted tasks run one at a time in submission order. It is
    // created on first call and reused afterwards.
    internal val backgroundExecutor: Executor get() {
        if (executorInstance == null)
            executorInstance = Executors.newFixedThreadPool(1)
        return executorInstance!!
    }

    // The HandlerThread is started before its looper is read; Handler construction needs a
    // prepared looper.
    internal val backgroundHandler: Handler get() {
      if (handlerInstance == null) {
        val backgroundThread = HandlerThread("CameraBackgroundProcessing")
        backgroundThread.start()
        handlerInstance = Handler(backgroundThread.looper)
      }
      return handlerInstance!!
    }

    // This is a separate thread from getBackgroundHandler, so camera device callbacks do not queue
    // behind frame processing work.
    internal val cameraDeviceHandler: Handler get() {
      if (cameraHandlerInstance == null) {
        val backgroundThread = HandlerThread("CameraDeviceBackgroundThread")
        backgroundThread.start()
        cameraHandlerInstance = Handler(backgroundThread.looper)
      }
      return cameraHandlerInstance!!
    }

    // The row and pixel strides are passed per plane, so padded or interleaved planes can be
    // unpacked without copying row by row here.
    fun yuv420_888_to_ByteArray(y: ByteArray, u: ByteArray, v: ByteArray,
                                w: Int, h: Int, yRowStride: Int, yPixelStride: Int,
                                uRowStride: Int, uPixelStride: Int,
                                vRowStride: Int, vPixelStride: Int): ByteArray? {
      return JniBridge().yuv420_888_to_byteArray(y, u, v, w, h, yRowStride,
          yPixelStride, uRowStride, uPixelStride, vRowStride, vPixelStride)
    }

    internal fun setCameraInfo(width: Int, height: Int, fovh: Float, fovv: Float, zoom: Float, focal: Float) {
      JniBridge().setCameraConfig(width, height, fovh, fovv, zoom, focal)
    }

    internal fun updateCurrentScreenOrientation(rotation: Int) {
      JniBridge().updateCurrentScreenOrientation(rotation)
    }

    // FrameAvailableListener dispatches TAGS_VIEWED with an ArrayList of Tag, which is never null
    // and may be empty.
    const val SCAN_STATUS_CHANGED : String = "evt::cmrvw_scn_stts_chngd"
    const val NEW_FRAME_AVAILABLE : String = "evt:lstnrnwfrmvlbl"
    const val TAGS_VIEWED : String = "evt::cmrvw_tagsviewed"

    // Scan status values, ordered from stopped through starting to scanning.
    const val STATUS_STOPPED = 1
    const val STATUS_STARTING = 2
    const val STATUS_SCANNING = 3
  }
}
