/*
 * Maps a language code to a config language, ignoring case; any other code, including empty, gives
 * UNIVERSAL.
 */
package com.minevel.aideal

import java.util.Locale

enum class ConfigLang {
    ENGLISH, JAPANESE, UNIVERSAL;

    companion object {
        fun fromString(lang: String): ConfigLang =
            when (lang.toLowerCase(Locale.ROOT)) {
                "en" -> ENGLISH
                "jp" -> JAPANESE
                else -> UNIVERSAL
            }
    }
}
