package com.lanrelor.navilenssdk.helpers

import com.lanrelor.navilenssdk.interfaces.EventSubscriber
import java.util.ConcurrentModificationException

/**
 * EventManager class is used to simulate Pub/Sub architecture
 */
class EventManager {

  /**
   * withDefault affects only getValue; plain get and [] still return null for unknown events.
   */
  private val currentSubscriptions: MutableMap<String, MutableList<EventSubscriber>> =
    mutableMapOf<String, MutableList<EventSubscriber>>().withDefault { arrayListOf() }

  fun dispatch(event: String, data: Any? = null) {
    try {
      // Subscribers are called from a copy of the list, so one that subscribes or unsubscribes
      // during dispatch ends no loop. A change from another thread while the copy is made still
      // throws, and then this event is dropped.
      currentSubscriptions[event]?.toList()?.forEach { s ->
        s.onEventReceived(event, data)
      }
    } catch (e: ConcurrentModificationException) { }
  }

  fun subscribe(event: String, subscriber: EventSubscriber) {
    // For an unknown event getValue gives a new list, which is stored only when a subscriber is
    // added.
    val current = currentSubscriptions.getValue(event)
    if (!current.contains(subscriber)) {
      current.add(subscriber)
      currentSubscriptions[event] = current
    }
  }

  fun unsubscribe(event: String, subscriber: EventSubscriber) {
    val current = currentSubscriptions.getValue(event)
    if (current.contains(subscriber)) {
      current.remove(subscriber)
    }
  }


  companion object {
    val REQUEST_FOCUS_EVENT = "vntmngr_rqstfcsvnt"
    private var sharedManager: EventManager? = null
    /**
     * One shared instance, created on the first call.
     */
    fun getInstance(): EventManager {
      sharedManager =  sharedManager ?: EventManager()
      return sharedManager!!
    }
  }
}
