/*
 * Converts BadgePositionOverride values to and from JSON through their string form.
 */
package com.minevel.aideal.model

import com.minevel.aideal.BadgePositionOverride
import com.minevel.common.json.ValueSerializer

internal object BadgePositionOverrideSerializer : ValueSerializer<BadgePositionOverride> {
    /**
     * A null JSON value reaches fromString as the text "null".
     */
    override fun fromJsonValue(jsonValue: Any?): BadgePositionOverride? = BadgePositionOverride.fromString(jsonValue.toString())

    override fun toJsonValue(value: BadgePositionOverride): Any? = value.toString()
}
