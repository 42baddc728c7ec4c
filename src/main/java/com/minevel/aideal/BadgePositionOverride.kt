/*
 * Badge positions, as singletons or a Custom point, converted to and from position strings.
 */
package com.minevel.aideal

sealed class BadgePositionOverride {

  object DEFAULT : BadgePositionOverride()
  object BottomRight : BadgePositionOverride()
  object BottomLeft : BadgePositionOverride()
  object TopRight : BadgePositionOverride()
  class Custom(val x: Float, val y: Float) : BadgePositionOverride()

  /**
   * DEFAULT and BottomLeft both give left_bottom, which fromString maps back to BottomLeft; Custom
   * gives "Custom", which parses to DEFAULT without its x and y.
   */
  override fun toString() =
      when (this) {
        is BottomRight -> "right_bottom"
        is BottomLeft -> "left_bottom"
        is TopRight -> "right_top"
        is Custom -> "Custom"
        else -> "left_bottom"
      }

  companion object {
    fun fromString(badgePosition: String): BadgePositionOverride {
      return when (badgePosition) {
        "left_bottom" -> BottomLeft
        "right_bottom" -> BottomRight
        "right_top" -> TopRight
        else -> DEFAULT
      }
    }
  }
}
