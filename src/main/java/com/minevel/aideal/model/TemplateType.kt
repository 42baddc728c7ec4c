/*
 * Maps template identifier strings to template types.
 */
package com.minevel.aideal.model

internal enum class TemplateType(val type: String) {
    STANDARD("timesale_ver5_app"),
    ONE_STEP("bannar_and_link_app"),
    UNKNOWN("");

    companion object {
        /**
         * Any string that matches no constant yields UNKNOWN.
         */
        fun fromString(type: String) = values().firstOrNull { it.type == type } ?: UNKNOWN
    }
}
