/*
 * Keeps one process-wide battery state and derives from it a frame-rate cap for every registered
 * camera view. After register, each battery-changed broadcast stores the level, recomputes the
 * performance flag and cap, pushes the cap to live views and then dispatches a level event.
 * setScanMode recomputes at once without waiting for a broadcast.
 */
package com.lanrelor.navilenssdk.providers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.lanrelor.navilenssdk.helpers.EventManager
import com.lanrelor.navilenssdk.views.CameraView
import java.lang.ref.WeakReference

object BatteryProvider {
    class InvalidBatteryModeException(message: String) : Exception(message)

    /**
     * Valid modes are 1 to 4; only 1 and 3 can yield high performance, so 2 and 4 always cap at 10
     * fps.
     */
    private var currentMode = 1
    private var maxFps = 30
    private var isHighPerformance = true
    private val managedViews = ArrayList<WeakReference<CameraView>>()
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent?.let {
                // A broadcast without the level extra reads as 0, which counts as low battery.
                currentBatteryLevel = it.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                // Recomputed before dispatching, so event subscribers already see the new
                // getMaxFPS value.
                this@BatteryProvider.updateBatteryParams()
                EventManager.getInstance().dispatch(BATTERY_LEVEL_CHANGED_EVT, currentBatteryLevel)
            }
        }
    }

    private var currentBatteryLevel = 100

    fun getMaxFPS() = maxFps
    fun isHighPerformance() = isHighPerformance
    /**
     * The bound is inclusive: at level 20 this is true, and mode 3 drops to 10 fps because its
     * check is strictly above 20.
     */
    fun isLowBattery() = currentBatteryLevel <= 20

    fun setScanMode(mode: Int) {
        if (mode == 1 || mode == 3 || mode == 2 || mode == 4) {
            currentMode = mode
            updateBatteryParams()
        } else {
            // Any other value, such as 0 or 5, throws and leaves mode and cap unchanged.
            throw InvalidBatteryModeException("Mode $mode not recognized")
        }
    }

    fun register(context: Context) {
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    fun unregister(context: Context) {
        // Unregistering a receiver that is not registered raises IllegalArgumentException;
        // swallowing it lets this be called repeatedly.
        try { context.unregisterReceiver(batteryReceiver) } catch (ex: IllegalArgumentException) {  }
    }

    private fun updateBatteryParams() {
        // Mode 1 always runs at full rate; mode 3 only while the battery is above 20%
        isHighPerformance = currentMode == 1 || (currentMode == 3 && currentBatteryLevel > 20)
        // Mode 3 at 50% gives 30 fps, and at 15% gives 10 fps.
        maxFps = if(isHighPerformance) 30 else 10
        // Views already collected are skipped; CameraView relaunches its request only when the cap
        // changes while scanning.
        managedViews.forEach { it.get()?.maxFps = maxFps }
    }

    internal fun addCameraView(view: CameraView) {
        // Views are held weakly, so a view whose screen is gone is let go; its cleared entry is
        // dropped here. A new view gets the current cap at once.
        managedViews.removeAll { it.get() == null }
        managedViews.add(WeakReference(view))
        view.maxFps = maxFps
    }

    const val BATTERY_LEVEL_CHANGED_EVT = "evt_bttrprvdr_bttrlvlcngd"
}
