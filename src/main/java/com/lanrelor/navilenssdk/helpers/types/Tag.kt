/*
 * Bundles one detected tag: its corner points, centre, centre position as fractions of the frame,
 * code, pose values and timestamp. On construction, screenPosition sorts the centre into one of
 * nine frame regions or OUT_OF_CAMERA. getArrayPoints runs the corners through
 * Point.getCoordinatesForScreen into a flat x,y array. Equality and hashing span every constructor
 * field.
 */
package com.lanrelor.navilenssdk.helpers.types

import android.content.Context
import com.lanrelor.navilenssdk.enums.TagPosition

data class Tag(
    val principalPoints:ArrayList<Point>,
    val colorIndexes:ArrayList<Int>?,
    val center:Point,
    val centerDistance:Int,
    val centerLeftProp:Float,
    val centerTopProp:Float,
    val code:String,
    val orientation:Int,
    val timestamp:Long,
    val distance:Float,
    val angleX:Float,
    val angleY:Float,
    val transformationMatrix:ArrayList<Float>?,
    val traslation:ArrayList<Float>?,
    val inViewBounds:Boolean,
) {
    /**
     * Computed once from the constructor values. The thresholds 0.33 and 0.66 split each axis into
     * thirds, and a value exactly on a threshold falls into the middle band. Example:
     * centerTopProp 0.5 and centerLeftProp 0.1 give MIDDLE_LEFT.
     */
    val screenPosition:TagPosition = when {
            // Both fractions must lie strictly between 0 and 1. A value of 0, 1 or beyond marks
            // the tag OUT_OF_CAMERA before any band is checked.
            centerTopProp>=1 || centerTopProp<=0 || centerLeftProp>=1 || centerLeftProp<=0 -> TagPosition.OUT_OF_CAMERA
            centerTopProp < 0.33f -> { // TOP
                when {
                    centerLeftProp<0.33f -> TagPosition.TOP_LEFT
                    centerLeftProp>0.66f -> TagPosition.TOP_RIGHT
                    else -> TagPosition.TOP_CENTER
                }
            }
            centerTopProp > 0.66f -> { // BOTTOM
                when {
                    centerLeftProp<0.33f -> TagPosition.BOTTOM_LEFT
                    centerLeftProp>0.66f -> TagPosition.BOTTOM_RIGHT
                    else -> TagPosition.BOTTOM_CENTER
                }
            }
            else -> { //Middle
                when {
                    centerLeftProp<0.33f -> TagPosition.MIDDLE_LEFT
                    centerLeftProp>0.66f -> TagPosition.MIDDLE_RIGHT
                    else -> TagPosition.MIDDLE_CENTER
                }
            }
    }

    /**
     * Fills the array as x0,y0,x1,y1 and so on. All parameters go unchanged to each point's
     * conversion, so the same Activity and rotation rules apply.
     */
    fun getArrayPoints(ctx:Context, proportion:Float, width:Int, height:Int, offsetLeft:Int, offsetTop:Int):FloatArray{
        // Sized for four points. Fewer points leave trailing zeros, and a fifth would index past
        // the end and throw.
        val result = FloatArray(8)
        principalPoints.forEachIndexed() { i, p ->
            val toScreen = p.getCoordinatesForScreen(ctx, proportion, width, height, offsetLeft, offsetTop)
            result[i*2] = toScreen.x
            result[(i*2)+1] = toScreen.y
        }
        return result
    }

    /**
     * Scales the stored distance by size, e.g. 0.5 with size 20 gives 10.
     */
    fun getRealDistance(size:Int):Float{
        return distance*size
    }

    /**
     * Mixes all fifteen constructor fields with the multiplier 31, using 0 for null lists.
     * screenPosition is left out because it follows from two of them.
     */
    override fun hashCode(): Int {
        var result = principalPoints.hashCode()
        result = 31 * result + (colorIndexes?.hashCode() ?: 0)
        result = 31 * result + center.hashCode()
        result = 31 * result + centerDistance
        result = 31 * result + centerLeftProp.hashCode()
        result = 31 * result + centerTopProp.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + orientation
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + distance.hashCode()
        result = 31 * result + angleX.hashCode()
        result = 31 * result + angleY.hashCode()
        result = 31 * result + (transformationMatrix?.hashCode() ?: 0)
        result = 31 * result + (traslation?.hashCode() ?: 0)
        result = 31 * result + (if (inViewBounds) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {

        return when{
            this===other -> true
            other !is Tag -> false
            // List comparisons are element-wise, so points are matched through Point.equals. The
            // floats below use compareTo, as in Point.
            principalPoints != other.principalPoints -> false
            colorIndexes != other.colorIndexes -> false
            center != other.center -> false
            centerDistance != other.centerDistance -> false
            centerLeftProp.compareTo(other.centerLeftProp) != 0 -> false
            centerTopProp.compareTo(other.centerTopProp) != 0 -> false
            code != other.code -> false
            orientation != other.orientation -> false
            timestamp != other.timestamp -> false
            distance.compareTo(other.distance) != 0 -> false
            angleX.compareTo(other.angleX) != 0 -> false
            angleY.compareTo(other.angleY) != 0 -> false
            transformationMatrix != other.transformationMatrix -> false
            traslation != other.traslation -> false
            inViewBounds != other.inViewBounds -> false
            else -> true
        }
    }

    /**
     * Omits orientation, the two centre fractions and screenPosition.
     */
    override fun toString(): String {
        return "code: $code," +
                "\n center: $center," +
                "\n centerDistance: $centerDistance," +
                "\ndistance: $distance," +
                "\n angleX: $angleX," +
                "\n angleY: $angleY," +
                "\n timestamp: $timestamp," +
                "\n principalPoints: $principalPoints," +
                "\n colorIndexes: $colorIndexes," +
                "\n transformationMatrix: $transformationMatrix," +
                "\ntraslation: $traslation," +
                "\ninViewBounds: $inViewBounds"
    }


    companion object{
        /**
         * Only the code comes from the caller, and the timestamp is the current time. With no
         * principal points and both centre fractions at 0, the resulting screenPosition is
         * OUT_OF_CAMERA even though inViewBounds is true.
         */
        fun getStaticTag(code:String):Tag{
            return Tag(
                ArrayList(),
                null,
                Point(0f, 0f, 0, 0, 0),
                0,
                0f,
                0f,
                code,
                0,
                System.currentTimeMillis(),
                0f,
                0f,
                0f,
                null,
                null,
                true
            )
        }
    }

}
