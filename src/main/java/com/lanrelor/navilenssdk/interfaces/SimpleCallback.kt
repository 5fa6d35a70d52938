/*
 * Callback with a required execute hook, where onError defaults to doing nothing.
 */
package com.lanrelor.navilenssdk.interfaces

interface SimpleCallback {

  fun onError(data: Any?): Unit {
  }
  /**
   * Event hook
   */
  fun execute(data: Any?): Unit
}
