/*
 * Tracks the surface of a SurfaceHolder so work can wait for it. setCallback runs a callback at
 * once if the surface exists, or parks it until surfaceCreated. surfaceCreated also applies
 * desiredSize, if it was set before then, as the fixed buffer size. surfaceChanged records the
 * latest size, and surfaceDestroyed releases the surface.
 */
package com.lanrelor.navilenssdk.callbacks

import android.util.Size
import android.view.Surface
import android.view.SurfaceHolder
import com.lanrelor.navilenssdk.interfaces.SimpleCallback

private const val TAG = "SurfaceHolderCallback"

class NaviLensSurfaceHolderCallback : SurfaceHolder.Callback {
  // Fully ready
  var isAvailable = false
  var desiredSize: Size? = null
  var width = -1
  var height = -1
  var surface: Surface? = null
  /**
   * Holds one callback, so a second setCallback before creation replaces the first.
   */
  var pendingCb: SimpleCallback? = null

  fun setCallback(cb: SimpleCallback) {
    if (isAvailable) cb.execute(null)
    else pendingCb = cb
  }

  override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
    isAvailable = true
    surface = surfaceHolder.surface
    if (desiredSize != null) {
      surfaceHolder.setFixedSize(desiredSize!!.width, desiredSize!!.height)
    }
    pendingCb?.execute(null)
    pendingCb = null
  }

  override fun surfaceChanged(
    surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int
  ) {
    this.width = width
    this.height = height
    surface = surfaceHolder.surface
  }

  override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
    surface?.release()
    isAvailable = false
  }

}
