package com.lanrelor.navilenssdk.helpers

/**
 * These constants are file-private, so only code in this file can read them.
 */
private const val TAG = "LuminosityHelper"
private const val PIXELS_TO_ANALIZE = 100
