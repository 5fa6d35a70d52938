/*
 * Estimates frame brightness as a 0–100 percent from 100 randomly sampled pixels, so repeated
 * calls on one frame may differ.
 */
package com.lanrelor.navilenssdk.helpers

import kotlin.random.Random

private const val TAG = "LuminosityHelper"
private const val PIXELS_TO_ANALIZE = 100

object LuminosityHelper {

  @Suppress("unused")
  fun getRGBAFrameLuminosity(byteArray: ByteArray) : Int {
    var lumSum = 0
    for (i in 0 until PIXELS_TO_ANALIZE) {
      // Picks the start of a random 4-byte RGBA pixel. An array under 4 bytes makes the range
      // empty, and random throws.
      val pixIndex = ((0..(byteArray.size / 4) - 1).random(Random.Default)) * 4
      val r = byteArray[pixIndex].toInt() and 0xFF
      val g = byteArray[pixIndex + 1].toInt() and 0xFF
      val b = byteArray[pixIndex + 2].toInt() and 0xFF

      // approximate relative luminance
      val Y = (r * 11 + g * 16 + b * 5) / 32
      lumSum += Y
    }
    lumSum *= 100
    return lumSum / (25500)
  }

  fun getYUVFrameLuminosity(yArray: ByteArray) : Int {
    var lumSum = 0
    for (i in 0 until PIXELS_TO_ANALIZE) {
      val pixIndex = ((0..(yArray.size - 1)).random(Random.Default))
      val luminance = yArray[pixIndex].toInt() and 0xFF
      lumSum += luminance
    }
    // For example, 100 samples of 128 sum to 12800, and 12800·100/25500 gives 50.
    lumSum *= 100
    return lumSum / (25500)
  }
}
