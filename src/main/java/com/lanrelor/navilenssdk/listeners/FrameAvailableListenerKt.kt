@file:JvmName("FrameAvailableListenerKt")

package com.lanrelor.navilenssdk.listeners

private const val TAG: String = "frameAvailableListener"
private const val MAX_REFRESH_PER_SECOND : Int = 4
/**
 * 1000 / 4 gives 250 ms.
 */
private const val MILLIS_BETWEEN_TAGS = (1000 / MAX_REFRESH_PER_SECOND)
/**
 * Milliseconds between luminosity samples in FrameAvailableListener.
 */
internal const val TIME_BETWEEN_LUMINOSITY : Int = 500

const val EVENT_CHANGE_FRAME_FORMAT : String = "evt::changeframeformat"
