/*
 * Picks camera settings for scanning from camera2 characteristics: the first back-facing camera, a
 * YUV_420_888 output size whose aspect ratio is closest to the screen's, and a pixel format chosen
 * by device product. The scale helpers relate camera and screen sizes by comparing aspect ratios.
 * YUV420888_to_NV21 packs an Image's planes into one byte array.
 */
package com.lanrelor.navilenssdk.helpers

import android.content.res.Resources
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Point
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.media.Image
import android.os.Build
import android.util.Size
import java.util.ArrayList
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private const val TAG = "CameraHelper"
/**
 * These are limits for getScanSize. The long side must lie within 800..1500 and the short side
 * must be at least 640, all inclusive.
 */
private const val MAX_LENGTH = 1500
private const val MEDIUM_FOCAL_LENGTH = 4.0f
private const val MIN_LENGTH = 640
private const val MIN_LENGTH_LONG_SIDE = 800

object CameraHelper {
  /**
   * Returns the first back-facing camera in cameraIdList order, with a null second id. It returns
   * null if no camera faces back or the list cannot be read.
   */
  fun getBestCameraId(
    manager: CameraManager
  ): Pair<String, String?>? {
    try {
      for (i in manager.cameraIdList.indices) {
        val chars = manager.getCameraCharacteristics(manager.cameraIdList[i])
        if (chars.get(CameraCharacteristics.LENS_FACING) == CameraMetadata.LENS_FACING_BACK) {
          return Pair(manager.cameraIdList[i], null)
        }
      }
    } catch (e: CameraAccessException) {
      e.printStackTrace()
      return null
    }
    return null
  }

  @Suppress("unused")
  fun getMaxZoom(manager: CameraManager, id: String): Float? {
    val cs = manager.getCameraCharacteristics(id)
    return cs.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)
  }

  fun getImageFormatToUse(): Int {
    val compatibilityList =
      setOf("zerofltexx", "zeroflte", "zeroltexx", "zerolte", "heroltexx", "herolte", "hero2ltexx", "hero2lte", "j5nltexx", "j5nlte")
    // Products named in the set get YUV_420_888, and every other device gets RGBA_8888.
    return if (compatibilityList.contains(Build.PRODUCT)) ImageFormat.YUV_420_888
    else PixelFormat.RGBA_8888
  }

  fun getScanSize(manager: CameraManager, cameraId: Pair<String, String?>): Size? {
    try {
      val camChars = manager.getCameraCharacteristics(cameraId.second ?: cameraId.first)
      val outputSizes =
        camChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.getOutputSizes(
          ImageFormat.YUV_420_888
        )

      val compatibleList = ArrayList<Size>()
      for (cameraSize in outputSizes) {
        val shortSide = min(cameraSize.width, cameraSize.height)
        val longSide = max(cameraSize.width, cameraSize.height)
        if (longSide < MIN_LENGTH_LONG_SIDE || longSide > MAX_LENGTH) continue
        if (shortSide < MIN_LENGTH) continue
        compatibleList.add(cameraSize)
      }

      // We need a proportion based on the device screen
      val displayM = Resources.getSystem().displayMetrics
      val deviceProp =
        max(displayM.widthPixels.toFloat(), displayM.heightPixels.toFloat()) / min(
          displayM.widthPixels.toFloat(), displayM.heightPixels.toFloat()
        )


      // The first compatible size with the smallest ratio difference wins, because only a strictly
      // smaller diff replaces it. With no compatible size the result is null. For example, on a
      // 2340x1080 screen (2.167), 1280x720 (1.778, diff 0.389) beats 1440x1080 (1.333, diff
      // 0.833).
      var closestSize = compatibleList.firstOrNull()
      var currentClosest = -1f
      for (size in compatibleList) {
        val sizeProp = max(size.width.toFloat(), size.height.toFloat()) / min(
          size.width.toFloat(), size.height.toFloat()
        )
        val diff = abs(deviceProp - sizeProp)
        if (diff < currentClosest || currentClosest < 0) {
          closestSize = size
          currentClosest = diff
        }
      }

      // Devices reporting this manufacturer get 640x480, whatever the list held.
      if (Build.MANUFACTURER == "vuzix") {
        closestSize = Size(640, 480)
      }

      return closestSize
    } catch (e: CameraAccessException) {
      e.printStackTrace()
    }
    return null
  }

  /**
   * Compares aspect ratios. If the camera is more elongated than the screen, the long sides set
   * the factor; otherwise the short sides do. For example, 1280x720 (1.778) on 2340x1080 (2.167)
   * takes 720/1080 = 0.667.
   */
  fun getCameraScaleProportion(sizeWidth: Int, sizeHeight: Int, width: Float, height: Float): Float {
    val sizeLong = max(sizeWidth, sizeHeight).toFloat()
    val sizeShort = min(sizeWidth, sizeHeight).toFloat()

    val screenLong = max(width, height)
    val screenShort = min(width, height)

    return if (sizeLong / sizeShort > screenLong / screenShort) {
      // black bars
      sizeLong / screenLong
    } else {
      // black bars 2
      sizeShort / screenShort
    }
  }

  /**
   * Compares the point's y/x ratio with the scan size's width/height. For example, with point
   * (1080, 2340) and 1280x720, 2.167 is not below 1.778, so the result is 2340/1280 = 1.828.
   */
  fun getCameraScaleProportion(point: Point, scanSize: Size): Float {
    val screenProp = scanSize.width.toFloat() / scanSize.height

    val pointProp = point.y.toFloat() / point.x.toFloat()

    return if (pointProp < screenProp) {
      // black bars
      point.x.toFloat() / scanSize.height
    } else {
      // black bars 2
      point.y.toFloat() / scanSize.width
    }
  }

  /**
   * Copies each plane's remaining bytes back to back in the order Y, V, U, into an array of their
   * combined size. Reading advances every buffer's position.
   */
  fun YUV420888_to_NV21(image: Image): ByteArray {
    val yBuffer = image.planes[0].buffer
    val uBuffer = image.planes[1].buffer
    val vBuffer = image.planes[2].buffer

    val ySize = yBuffer.remaining()
    val uSize = uBuffer.remaining()
    val vSize = vBuffer.remaining()

    val nv21 = ByteArray(ySize + uSize + vSize)
    yBuffer.get(nv21, 0, ySize)
    vBuffer.get(nv21, ySize, vSize)
    uBuffer.get(nv21, ySize + vSize, uSize)

    return nv21
  }

  /**
   * Returns true if toCheck is among the camera's output formats, and false when the configuration
   * map is missing.
   */
  @Suppress("unused")
  fun isFormatCompatible(manager: CameraManager, cameraId: String, toCheck: Int): Boolean {
    val camChars = manager.getCameraCharacteristics(cameraId)
    camChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.outputFormats?.let {
      for (formatOutput in it) {
        if (formatOutput == toCheck) return true
      }
    }
    return false
  }
}
