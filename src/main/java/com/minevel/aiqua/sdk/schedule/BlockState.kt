/*
 * Four states, each mapped to the string its getValue returns; BLOCK gives "true" and ALLOW gives
 * "false".
 */
package com.minevel.aiqua.sdk.schedule

internal enum class BlockState {
    UNSPECIFIED {
        override fun getValue(): String = "unspecified"
    },
    INVALID {
        override fun getValue(): String = "invalid"
    },
    BLOCK {
        override fun getValue(): String = "true"
    },
    ALLOW {
        override fun getValue(): String = "false"
    };

    abstract fun getValue(): String
}
