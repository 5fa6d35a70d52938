package com.lanrelor.navilenssdk.enums

/**
 * Where a tag's center lies on the camera frame: in one of the nine thirds, or out of it.
 */
enum class TagPosition {
  OUT_OF_CAMERA,
  TOP_LEFT, TOP_CENTER, TOP_RIGHT,
  MIDDLE_LEFT, MIDDLE_CENTER, MIDDLE_RIGHT,
  BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
}
