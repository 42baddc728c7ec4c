/*
 * Configures AiDeal and starts QG with its in-app part once, when the application process creates
 * the app.
 */
package com.minevel.example

import android.app.Application
import com.minevel.AiDeal
import com.syleza.sdk.QG

/** The host's start: both SDKs are set up once, with the app. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AiDeal.getInstance().configure(this, "demo")
        QG.initializeSdk(this, "demo-org")
        QG.initializeInApp(this)
    }
}
