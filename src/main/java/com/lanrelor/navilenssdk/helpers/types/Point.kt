/*
 * Holds a detection point with an attached colour and maps it onto the screen.
 * getCoordinatesForScreen scales the point by prop and subtracts the view offsets. Depending on
 * the device and display rotation, it also swaps or mirrors the axes against width and height.
 * Every point it returns has zero colour. Equality and hashing cover all five fields.
 */
package com.lanrelor.navilenssdk.helpers.types

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.Surface

data class Point(
    val x:Float,
    val y:Float,
    private val r:Int,
    private val g:Int,
    private val b:Int
) {

    /**
     * Context must be an Activity, because it is cast to one to read the display. width and height
     * are in the same unscaled units as x and y, since both are multiplied by prop before a
     * coordinate is mirrored against them.
     */
    fun getCoordinatesForScreen(context:Context, prop:Float,
                      width:Int, height:Int,
                      offsetLeft:Int, offsetTop:Int):Point{
        val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            (context as Activity).display!!
        }else{
            (context as Activity).windowManager.defaultDisplay
        }

        val rotation = display.rotation

        // Vuzix devices take their own branch, and the blade product only scales and offsets,
        // whatever the rotation.
        if(Build.MANUFACTURER == "vuzix") {
            return when (Build.PRODUCT) {
                "blade" -> {
                    Point(
                        ((this.x * prop) - offsetLeft),
                        ((this.y * prop) - offsetTop),
                        0, 0, 0
                    )
                }
                else -> {
                    // Other Vuzix products mirror both axes at ROTATION_0 and otherwise only scale
                    // and offset.
                    when (rotation) {
                        Surface.ROTATION_0 -> {
                            // NO Reflect
                            Point(
                                (width * prop) - (this.x * prop) - offsetLeft,
                                (height * prop) - (this.y * prop) - offsetTop,
                                0, 0, 0
                            )
                        }
                        else -> {
                            Point(
                                (this.x * prop) - offsetLeft,
                                (this.y * prop) - offsetTop,
                                0, 0, 0
                            )
                            // Reflected no se que hacer todavia
                        }
                    }
                }
            }
        }else {
            when (rotation) {

                // Example: x=10, y=20, prop=2, width=100, offsetLeft=5 and offsetTop=3 give
                // (200-40-5, 20-3) = (155, 17). The axes are swapped, and the new x is measured
                // back from the right edge.
                Surface.ROTATION_0 -> { // Right
                    // Right
                    return Point(
                        (width * prop) - (this.y * prop) - offsetLeft,
                        (this.x * prop) - offsetTop,
                        0, 0, 0
                    )
                }
                Surface.ROTATION_90 -> { // Normal
                    return Point(
                        (this.x * prop) - offsetLeft,
                        (this.y * prop) - offsetTop,
                        0, 0, 0
                    )
                }
                Surface.ROTATION_180 -> { // Reverse Right
                    // Swaps the axes like ROTATION_0, but mirrors the new y against height instead
                    // of the new x against width.
                    return Point(
                        (this.y * prop) - offsetLeft,
                        (height * prop) - (this.x * prop) - offsetTop,
                        0, 0, 0
                    )
                }
                Surface.ROTATION_270 -> { // Reverse Normal
                    // Reverse
                    return Point(
                        (width * prop) - (this.x * prop) - offsetLeft,
                        (height * prop) - (this.y * prop) - offsetTop,
                        0, 0, 0
                    )
                }
                else -> {
                    // Any rotation value outside the four Surface constants yields the origin.
                    return Point(0F, 0F, 0, 0, 0)
                }
            }
        }
    }

    override fun hashCode(): Int {
        var result = x.hashCode()
        result = 31 * result + y.hashCode()
        result = 31 * result + r
        result = 31 * result + g
        result = 31 * result + b
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is Point -> false
            // Floats are compared with compareTo, so NaN equals NaN and 0.0 differs from -0.0.
            // This matches how Float.hashCode treats those values.
            x.compareTo(other.x) != 0 -> false
            y.compareTo(other.y) != 0 -> false
            r != other.r -> false
            g != other.g -> false
            b != other.b -> false
            else -> true
        }
    }

    /**
     * Colours are left out, so two points that print the same can still be unequal.
     */
    override fun toString(): String {
        return "($x, $y)"
    }


}
