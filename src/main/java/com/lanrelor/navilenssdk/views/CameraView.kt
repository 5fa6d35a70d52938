package com.lanrelor.navilenssdk.views

import android.graphics.ImageFormat

private const val TAG = "CameraView"
private const val MAX_BUFFER_SIZE = 30
private const val DEFAULT_ZOOM = 1.0f
/**
 * Frames use the flexible YUV_420_888 camera2 format.
 */
private const val IMAGE_FORMAT = ImageFormat.YUV_420_888
