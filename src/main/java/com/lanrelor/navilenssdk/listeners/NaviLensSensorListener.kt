@file:JvmName("NaviLensSensorListenerKt")

package com.lanrelor.navilenssdk.listeners

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread

/**
 * Log tag; private to this file.
 */
private const val TAG: String = "NaviLensSensorListener"

/**
 * Sensor class that listens to the rotation vector sensor and keeps
 * the current rotation matrix
 */
class NaviLensSensorListener(private val context: Context) : SensorEventListener{

  private var sensorManager: SensorManager

  /**
   * Sensor callbacks are delivered on this thread, not the caller's.
   */
  private val sensorThread: HandlerThread = HandlerThread("NaviLensSensorThread")
  @Volatile
  private var rotationMatrix: FloatArray? = null

  init {
    // Started here so its looper exists when start() registers.
    sensorThread.start()
    sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
  }

  fun start(){
    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_FASTEST, Handler(sensorThread.looper))
  }

  fun stop(){
    sensorManager.unregisterListener(this)
  }

  override fun onSensorChanged(event: SensorEvent?) {
    event?.let {
      if(it.sensor.type == Sensor.TYPE_ROTATION_VECTOR){
        // A new 4x4 matrix for each event, published once it is complete, so an array that
        // getMatrix gave out is never overwritten while the scanner reads it.
        val matrixLocal = FloatArray(16)

        SensorManager.getRotationMatrixFromVector(matrixLocal, it.values)
        // Devices matching this manufacturer value use a different axis remap.
        if(Build.MANUFACTURER == "vuzix"){
          SensorManager.remapCoordinateSystem(matrixLocal, SensorManager.AXIS_X, SensorManager.AXIS_MINUS_Y, matrixLocal)
        }
        else{
          SensorManager.remapCoordinateSystem(matrixLocal, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_MINUS_X, matrixLocal)
        }
        rotationMatrix = matrixLocal
      }
    }
  }

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
  }

  fun getValues(): FloatArray {
    return FloatArray(3)
  }

  /**
   * Null until the first rotation vector event arrives.
   */
  fun getMatrix(): FloatArray? {
    return rotationMatrix
  }

}
