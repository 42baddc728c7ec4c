/*
 * Exposes badge settings by writing through to a private BadgeConfiguration. The observer passed
 * to the constructor is added in init, before any setter can run.
 */
package com.minevel.aideal

import java.util.Observer

class Configuration internal constructor(
    badgeConfigObserver: Observer
) {
    private var badgeConfig = BadgeConfiguration()

    init {
        badgeConfig.addObserver(badgeConfigObserver)
    }

    var allowsBadgeDisplay: Boolean
        get() = badgeConfig.allowsDisplay
        set(flag) {
            badgeConfig.allowsDisplay = flag
        }

    fun badgePositionOverride(override: BadgePositionOverride) {
        badgeConfig.positionOverride = override
    }

    fun setBadgePosition(x: Float, y: Float) {
        badgeConfig.positionOverride = BadgePositionOverride.Custom(x, y)
    }

    fun resetBadgePosition() {
        badgeConfig.positionOverride = BadgePositionOverride.DEFAULT
    }
}
