/*
 * Event names whose string form is the lowercase constant name, such as "scroll".
 */
package com.minevel.aideal

import java.util.Locale

internal enum class EventName {
    SCROLL, VISIBILITY;

    override fun toString(): String {
        return super.toString().toLowerCase(Locale.ROOT)
    }
}
