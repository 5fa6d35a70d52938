/*
 * Copies the pixel bytes of each ImageReader frame and passes them, with the sensor's latest
 * rotation matrix, to JniBridge on a new worker thread. Only one frame is in flight at a time:
 * isProcessing is set before the worker starts and cleared when it ends, and frames arriving
 * meanwhile are closed unprocessed. The returned tags are sorted or filtered and dispatched as
 * TAGS_VIEWED through EventManager, and luminosity is sampled at a limited rate.
 */
@file:JvmName("FrameAvailableListenerKt")

package com.lanrelor.navilenssdk.listeners

import android.graphics.PixelFormat
import android.media.Image
import android.media.ImageReader
import com.lanrelor.navilenssdk.helpers.EventManager
import com.lanrelor.navilenssdk.helpers.JniBridge
import com.lanrelor.navilenssdk.helpers.LuminosityHelper
import com.lanrelor.navilenssdk.helpers.types.Tag
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera

private const val TAG: String = "frameAvailableListener"
private const val MAX_REFRESH_PER_SECOND : Int = 4
private const val MILLIS_BETWEEN_TAGS = (1000 / MAX_REFRESH_PER_SECOND)
/**
 * Minimum gap in milliseconds between luminosity measurements, enforced by
 * shouldProcessFrameLuminosity.
 */
internal const val TIME_BETWEEN_LUMINOSITY : Int = 500

const val EVENT_CHANGE_FRAME_FORMAT : String = "evt::changeframeformat"

/**
 * Listens to new frames from an ImageReader and passes them to the
 * native scanner. Frames are handled as PixelFormat.RGBA_8888, any
 * other format is handled as ImageFormat.YUV_420_888.
 */
class FrameAvailableListener(private val sensorListener: NaviLensSensorListener): ImageReader.OnImageAvailableListener{

  private val jniBridge: JniBridge = JniBridge()
  private var mLastTime: Long = 0
  /**
   * fps holds the frame count of the last completed window, and ifps counts frames in the current
   * one.
   */
  private var fps = 0
  private var ifps = 0
  private var lastEvent = System.currentTimeMillis()
  private var lastProcessedFrame = System.currentTimeMillis()

  private var lastVisibilityProcess = System.currentTimeMillis()

  /**
   * The getter returns true only when the flag is enabled and more than 500 ms have passed since
   * its last true result, and each true result restarts that interval. With the flag off, the time
   * check is skipped and the timer is left untouched.
   */
  var shouldProcessFrameLuminosity: Boolean = false
    get() = field && ((System.currentTimeMillis() - lastVisibilityProcess) > TIME_BETWEEN_LUMINOSITY).also {
      if (it) lastVisibilityProcess = System.currentTimeMillis()
    }

  /**
   * Stays -1 until the first measurement, and is then written from worker threads.
   */
  var lastFrameLuminosity: Int = -1

  private var codeToFilter: String? = null

  // Set on the camera callback thread and cleared by the worker thread.
  @Volatile
  private var isProcessing = false

  private var formatToUse: Int = PixelFormat.RGBA_8888

  /**
   * A null list becomes an empty one, so TAGS_VIEWED always carries a list. With no filter, two or
   * more tags are sorted nearest first by ascending centerDistance. With a filter, only tags whose
   * code equals it are kept in their original order, which may leave the list empty.
   */
  private fun manageFrameResponse(tags: ArrayList<Tag>?){
    var newTags = tags
    if(newTags?.isNotEmpty() == true){
      if(codeToFilter == null){
        if(newTags.size > 1)
          newTags.sortBy { tag -> tag.centerDistance }
      }
      else{
        newTags = ArrayList(newTags.filter { tag -> tag.code == codeToFilter })
      }
    }
    else if(newTags == null) newTags = ArrayList()

    EventManager.getInstance().dispatch(NaviLensCamera.TAGS_VIEWED, newTags)
  }

  /**
   * The three plane buffers are copied on the calling thread because onImageAvailable closes the
   * image as soon as this returns, so the worker sees only the copies and the strides.
   */
  private fun processNV21Frame(img: Image){
      if(!isProcessing){
          val width = img.width
          val height = img.height
          isProcessing = true

          val yPlane = img.planes[0]
          val uvPlane = img.planes[1]
          val vPlane = img.planes[2]

          val rowStrideY = yPlane.rowStride
          val rowStrideUV = uvPlane.rowStride
          val rowStrideV = vPlane.rowStride

          val pixelStrideY = yPlane.pixelStride
          val pixelStrideUV = uvPlane.pixelStride
          val pixelStrideV = vPlane.pixelStride

          val yBuffer = yPlane.buffer
          val uBuffer = uvPlane.buffer
          val vBuffer = vPlane.buffer

          val remainingY = yBuffer.remaining()
          val remainingU = uBuffer.remaining()
          val remainingV = vBuffer.remaining()

          val byteArrayY = ByteArray(remainingY)
          val byteArrayU = ByteArray(remainingU)
          val byteArrayV = ByteArray(remainingV)

          yBuffer.get(byteArrayY)
          uBuffer.get(byteArrayU)
          vBuffer.get(byteArrayV)

          synchronized(this.isProcessing){
            val t = Thread {
              val matrix = sensorListener.getMatrix()
              val tags = jniBridge.setYUVFrameMatrix(byteArrayY, byteArrayU, byteArrayV, width, height, matrix,
                rowStrideY, pixelStrideY, rowStrideUV, pixelStrideUV, rowStrideV, pixelStrideV)
              manageFrameResponse(tags)

              if(shouldProcessFrameLuminosity) lastFrameLuminosity = LuminosityHelper.getYUVFrameLuminosity(byteArrayY)
              // Cleared only after dispatch and luminosity, so the next frame is accepted once
              // this one is fully done.
              isProcessing = false
            }
            t.start()
          }
      }
  }

  /**
   * Follows the same flow as processNV21Frame, but copies only plane 0 whole.
   */
  private fun processRGBAFrame(img: Image){
      if(!isProcessing){
          val width = img.width
          val height = img.height
          isProcessing = true

          // Slice and grab the data
          val yPlane = img.planes[0]
          val buffer = yPlane.buffer
          val remaining = buffer.remaining()
          val byteArray = ByteArray(remaining)
          buffer.get(byteArray)

          synchronized(this.isProcessing) {
            val t = Thread {
              val matrix = sensorListener.getMatrix()
              val tags = jniBridge.setRGBAFrameMatrix(byteArray, width, height, matrix)
              manageFrameResponse(tags)

              if(shouldProcessFrameLuminosity) lastFrameLuminosity = LuminosityHelper.getRGBAFrameLuminosity(byteArray)
              isProcessing = false
            }
            t.start()
          }
      }
  }

  /**
   * Once more than 1000 ms have passed since mLastTime, the count moves to fps and restarts.
   * Because mLastTime starts at 0, the very first call closes a window with fps = 1.
   */
  private fun updateFps() {
    ifps++
    val timestamp = System.currentTimeMillis()
    val delta = timestamp - mLastTime
    if (delta > 1000) {
      fps = ifps
      ifps = 0
      mLastTime = timestamp
    }
  }

  override fun onImageAvailable(reader: ImageReader?) {
      updateFps()

      reader?.let{
          var image: Image? = null
          try {
              // acquireLatestImage skips older queued images. On null the method returns, and
              // finally runs with image still null.
              image = it.acquireLatestImage() ?: return
              if(formatToUse == PixelFormat.RGBA_8888){
                  processRGBAFrame(image)
              }
              else{
                  processNV21Frame(image)
              }

          } catch (e: UnsupportedOperationException) {
            EventManager.getInstance().dispatch(EVENT_CHANGE_FRAME_FORMAT)
          } catch (e: Exception){
          } finally {
              // Closed on every path, so a failed frame still returns its image to the reader.
              image?.close()
          }
      }

  }

  /**
   * Sets the image format, use PixelFormat.RGBA_8888 for detecting codes,
   * any other value is handled as ImageFormat.YUV_420_888
   */
  fun setImageFormat(format: Int){
      formatToUse = format
  }

  /**
   * Sets the tagToFilter, so only that tag is detected, other tags
   * will be ignored
   */
  fun setTagToFilter(tag: String?){
      codeToFilter = tag
  }

  fun getFPS(): Int{
    return fps
  }

}
