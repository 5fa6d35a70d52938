/*
 * Draws one detected tag as an overlay on the camera preview. update only stores the tag and the
 * preview geometry and does not invalidate, so the caller must request a redraw. onDraw maps a
 * square of INITIAL_TAG_VIEW_WIDTH units onto the tag's four screen points through a perspective
 * matrix and paints a fill plus a strip along its right edge. The other branch traces the tag's
 * principal points as a path. Colours depend on isCentered.
 */
package com.lanrelor.navilenssdk.views

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.View

import com.lanrelor.navilenssdk.helpers.types.Point
import com.lanrelor.navilenssdk.helpers.types.Tag

private const val TAG = "debugTagView"
private const val PRIMARY_COLOR = -868238080
private const val PRIMARY_BORDER_COLOR = -858783744
private const val SECONDARY_COLOR = -1714631476
private const val SECONDARY_BORDER_COLOR = -1712630700
private const val CIRCLE_ANGLE_COLOR = -301974273
/**
 * Side of the local square that the matrix maps onto the tag; onDraw draws in these units.
 */
const val INITIAL_TAG_VIEW_WIDTH = 150f

class DebugTagView: View {
    private var tag : Tag? = null
    private var prop : Float = 0f
    private var containerWidth : Int = 0
    private var containerHeight : Int = 0

    private var offsetLeft : Int = 0
    private var offsetTop : Int = 0

    private var isCentered = false
    private val paint = Paint()
    private val path : Path = Path()
    private val transMatrix : Matrix = Matrix()
    private val drawWithTransMatrix = true

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        paint.style = Paint.Style.FILL_AND_STROKE
        paint.strokeWidth = 3f
    }

    /**
     * isCentered defaults to false, which selects the secondary colours.
     */
    fun update(tag: Tag, proportion: Float, width: Int, height: Int, offsetLeft: Int, offsetTop: Int, isCentered: Boolean = false) {
        this.tag = tag
        this.prop = proportion
        this.containerWidth = width
        this.containerHeight = height
        this.isCentered = isCentered
        this.offsetLeft = offsetLeft
        this.offsetTop = offsetTop
    }

    /**
     * Below API 24, the matrix is shifted down by the top of the visible window frame.
     */
    private fun checkTranslateTransform() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val rect = Rect()
            (context as Activity).window.decorView.getWindowVisibleDisplayFrame(rect)
            transMatrix.postTranslate(0f, rect.top.toFloat())
        }
    }

    private fun updateTransformationMatrix() {
        tag?.let {
            val size = INITIAL_TAG_VIEW_WIDTH
            // Corners run (0,0), (0,s), (s,s), (s,0); toPoly must give the tag's eight floats in
            // the matching order, or the square is mirrored.
            val fromPoly = floatArrayOf(0f, 0f, 0f, size, size, size, size, 0f)
            val toPoly = it.getArrayPoints(context, prop, containerWidth, containerHeight, offsetLeft, offsetTop)
            transMatrix.setPolyToPoly(fromPoly, 0, toPoly, 0, 4)
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if(tag == null || canvas == null) return
        if(drawWithTransMatrix) {
            paint.color = if (isCentered) PRIMARY_COLOR else SECONDARY_COLOR
            updateTransformationMatrix()
            // Must follow updateTransformationMatrix, because setPolyToPoly replaces the whole
            // matrix; otherwise the shift would be lost.
            checkTranslateTransform()
            canvas.setMatrix(transMatrix)
            val rectWidth = INITIAL_TAG_VIEW_WIDTH
            // 150 × 0.9333 = 140, so the border strip covers x from 140 to 150 at full height.
            val rectBorder = rectWidth * 0.933333333333f
            canvas.drawRect(0f, 0f, rectWidth, rectWidth, paint)
            paint.color = if (isCentered) PRIMARY_BORDER_COLOR else SECONDARY_BORDER_COLOR
            canvas.drawRect(rectBorder, 0f, rectWidth, rectWidth, paint)
        }
        else {
            path.reset()
            // Index 0 requires at least one principal point; an empty list throws here.
            val initial = tag!!.principalPoints[0].getCoordinatesForScreen(context, prop, containerWidth, containerHeight, offsetLeft, offsetTop)
            path.moveTo(initial.x, initial.y)
            for (i in 1 until tag!!.principalPoints.size) {
                val nextPoint = tag!!.principalPoints[i].getCoordinatesForScreen(context, prop, containerWidth, containerHeight, offsetLeft, offsetTop)
                path.lineTo(nextPoint.x, nextPoint.y)
            }
            canvas.drawPath(path, paint)
        }
    }
}
