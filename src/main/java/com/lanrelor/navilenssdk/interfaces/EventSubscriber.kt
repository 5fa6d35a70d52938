/*
 * Callback contract for receiving named events with optional data.
 */
package com.lanrelor.navilenssdk.interfaces

interface EventSubscriber {
  fun onEventReceived(event: String, data: Any?)
}
