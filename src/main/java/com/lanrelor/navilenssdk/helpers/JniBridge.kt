/*
 * Declares the native functions of the library loaded as "jni"; Kotlin holds only their
 * signatures. Setup calls take a key, flags, a tracking time, camera geometry and screen
 * orientation. Frame calls take one image as RGBA, NV21 or separate Y, U and V arrays with their
 * row and pixel strides. They also take either roll, pitch and yaw or an angle matrix, and return
 * a list of Tag that may be null.
 */
package com.lanrelor.navilenssdk.helpers

import com.lanrelor.navilenssdk.helpers.types.Tag

@Suppress("unused")
class JniBridge {

  external fun activate(apiKey: String)
  external fun shouldRemoveDuplicateCodes(shouldRemove: Boolean)
  external fun setTrackingTime(time: Int)
  external fun setCameraConfig(
    sensorWidth: Int,
    sensorHeight: Int,
    sensorFOVH: Float,
    sensorFOVV: Float,
    zoom: Float,
    focalLength: Float
  )
  external fun getArchitecture(): Int
  external fun getVersionNumber(): Int
  external fun getVersionStr(): String?

  external fun setRGBAFrame(
    rgba: ByteArray,
    width: Int,
    height: Int,
    roll: Float,
    pitch: Float,
    yaw: Float
  ): ArrayList<Tag>?

  external fun setRGBAFrameMatrix(
    rgba: ByteArray,
    width: Int,
    height: Int,
    matrixAngle: FloatArray?
  ): ArrayList<Tag>?

  external fun setNV21Frame(
    nv21: ByteArray,
    width: Int,
    height: Int,
    roll: Float,
    pitch: Float,
    yaw: Float
  ): ArrayList<Tag>?

  external fun updateCurrentScreenOrientation(rotationEnum: Int)
  /**
   * Unlike the RGBA and YUV matrix variants, this one takes a non-null matrix.
   */
  external fun setNV21FrameMatrix(
    nv21: ByteArray,
    width: Int,
    height: Int,
    matrixAngle: FloatArray
  ): ArrayList<Tag>?

  external fun yuv420_888_to_byteArray(
    yArr: ByteArray,
    uArr: ByteArray,
    vArr: ByteArray,
    width: Int,
    height: Int,
    yRowStride: Int,
    yPixelStride: Int,
    uRowStride: Int,
    uPixelStride: Int,
    vRowStride: Int,
    vPixelStride: Int
  ): ByteArray?

  external fun setYUVFrame(
    yArr: ByteArray,
    uArr: ByteArray,
    vArr: ByteArray,
    roll: Float,
    pitch: Float,
    yaw: Float,
    yRowStride: Int,
    yPixelStride: Int,
    uRowStride: Int,
    uPixelStride: Int,
    vRowStride: Int,
    vPixelStride: Int
  ): ArrayList<Tag>?

  external fun setYUVFrameMatrix(
    yArr: ByteArray,
    uArr: ByteArray,
    vArr: ByteArray,
    width: Int,
    height: Int,
    matrixAngle: FloatArray?,
    yRowStride: Int,
    yPixelStride: Int,
    uRowStride: Int,
    uPixelStride: Int,
    vRowStride: Int,
    vPixelStride: Int
  ): ArrayList<Tag>?

  external fun setGenerateTransformationArray(generate: Boolean)
  external fun setOnlyInScreenTags(inScreen: Boolean)
  external fun getFPS(): Float
  external fun clearTrackedTags()
  external fun setGenerateColorsArray(generate: Boolean)

  companion object {
    init {
      // Runs when the class is initialized, so the library is loaded before any instance can call
      // an external method. If the library cannot be found, UnsatisfiedLinkError is thrown.
      System.loadLibrary("jni")
    }
  }
}
