@file:JvmName("NaviLensSensorListenerKt")

package com.lanrelor.navilenssdk.listeners

/**
 * Log tag; private to this file.
 */
private const val TAG: String = "NaviLensSensorListener";
