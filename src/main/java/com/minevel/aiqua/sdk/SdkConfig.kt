package com.minevel.aiqua.sdk

/** Settings the SDK reads at run time. */
object SdkConfig {
    /** True in a debuggable app: debug logs are written and the server is told. */
    @JvmStatic
    @Volatile
    var debugMode: Boolean = false
}
