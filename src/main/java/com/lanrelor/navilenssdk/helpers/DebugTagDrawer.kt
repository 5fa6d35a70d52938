/*
 * Overlays one DebugTagView per tag from the TAGS_VIEWED event on a FrameLayout. subscribe and
 * unsubscribe register with the shared EventManager and empty the layout. Each event hands its
 * list to updateTags, which positions views with the geometry last passed to updateDimensions. The
 * context must be an Activity, since layout changes are posted to its UI thread.
 */
package com.lanrelor.navilenssdk.helpers

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import com.lanrelor.navilenssdk.helpers.types.Tag
import com.lanrelor.navilenssdk.interfaces.EventSubscriber
import com.lanrelor.navilenssdk.interfaces.NaviLensCamera
import com.lanrelor.navilenssdk.views.DebugTagView
import java.util.ArrayList
import java.util.HashMap

class DebugTagDrawer(private val context: Context, private var frameLayout: FrameLayout) :
  EventSubscriber {

  private var prop = 0f
  private var scannerWidth = 0
  private var scannerHeight = 0
  private var leftOffset = 0
  private var topOffset = 0
  private var tagsMap = HashMap<String, DebugTagView>()
  private var subscribed = false

  fun subscribe() {
    subscribed = true
    EventManager.getInstance().subscribe(NaviLensCamera.TAGS_VIEWED, this)
    clearTags()
  }

  fun unsubscribe() {
    subscribed = false
    EventManager.getInstance().unsubscribe(NaviLensCamera.TAGS_VIEWED, this)
    clearTags()
  }

  //region Tags
  private fun clearTags() {
    context as Activity
    context.runOnUiThread {
      frameLayout.removeAllViewsInLayout()
      frameLayout.invalidate()
    }
  }

  /**
   * Views are reused by tag code, so a repeated code in one list keeps a single view, and only the
   * first tag gets isFirst true. The map is rebuilt even while unsubscribed. subscribed is checked
   * again inside the posted block because unsubscribe may run before that block does.
   */
  fun updateTags(arrayList: ArrayList<Tag>) {
    val tagsNewMap = HashMap<String, DebugTagView>()
    var isFirst = true
    for (arrayTag in arrayList) {
      val view = if (tagsMap.containsKey(arrayTag.code)) {
        tagsMap[arrayTag.code]!!
      } else DebugTagView(context)
      view.update(
        arrayTag, prop, scannerWidth, scannerHeight, leftOffset, topOffset, isFirst
      )
      isFirst = false
      tagsNewMap[arrayTag.code] = view
    }
    tagsMap = tagsNewMap

    if (!subscribed) return

    context as Activity
    context.runOnUiThread {
      frameLayout.removeAllViewsInLayout()

      if (subscribed) {
        tagsNewMap.forEach {
          frameLayout.addView(it.value)
        }
      }
    }
  }

  fun updateDimensions(
    scannerWidth: Int,
    scannerHeight: Int,
    prop: Float,
    leftOffset: Int,
    topOffset: Int
  ) {
    this.scannerHeight = scannerHeight
    this.scannerWidth = scannerWidth
    this.prop = prop
    this.leftOffset = leftOffset
    this.topOffset = topOffset
  }
  //endregion

  override fun onEventReceived(event: String, data: Any?) {
    updateTags(data as ArrayList<Tag>)
  }
}
