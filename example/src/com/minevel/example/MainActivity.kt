/*
 * Top page of the example shop, built in code as three buttons in a vertical layout. A product
 * view is logged to QG, and a purchase goes to both SDKs under one order id. The third button
 * opens the AiDeal console. AiDeal page logging runs only between onResume and onPause, and each
 * resume also sets QG's current activity. Every create logs app_opened to QG. The buttons are
 * public fields so a driver such as ExampleRun can click them.
 */
package com.minevel.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.minevel.AiDeal
import com.minevel.aideal.Attributes
import com.minevel.aideal.PageType
import com.minevel.aideal.console.ConsoleActivity
import com.minevel.aideal.model.Conversion
import com.syleza.sdk.QG
import org.json.JSONObject

/** The shop's top page: tracked by AiDeal, with buttons that log a purchase and a product view. */
class MainActivity : Activity() {
    lateinit var viewShoes: Button
    lateinit var buy: Button
    lateinit var openConsole: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewShoes = Button(this).apply {
            text = "View shoes"
            setOnClickListener {
                QG.getInstance(this@MainActivity).logEvent("product_viewed", JSONObject().put("category", "shoes"))
            }
        }
        buy = Button(this).apply {
            text = "Buy"
            setOnClickListener {
                // The order id "order-1" is the same one given to QG below, so both servers see
                // one purchase.
                AiDeal.getInstance().log(Conversion.Builder("order-1").totalPrice(49.0).totalQuantity(1).build())
                // Amount 49.0 and currency EUR go as separate arguments, not inside the JSON
                // parameters.
                QG.getInstance(this@MainActivity).logEvent("purchase_completed", JSONObject().put("order", "order-1"), 49.0, "EUR")
            }
        }
        openConsole = Button(this).apply {
            text = "Console"
            setOnClickListener { startActivity(ConsoleActivity.getIntent(this@MainActivity)) }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(viewShoes)
            addView(buy)
            addView(openConsole)
        })
        // Logged on every create, so a recreated activity logs it again.
        QG.getInstance(this).logEvent("app_opened")
    }

    override fun onResume() {
        super.onResume()
        // The attributes are rebuilt on each resume and pair with stopLogging in onPause.
        AiDeal.getInstance().startLogging(this, Attributes.Builder().pageType(PageType.TOP).loggedIn(true).build())
        QG.setInAppCurrActivity(this)
    }

    override fun onPause() {
        // Logging is stopped before super.onPause.
        AiDeal.getInstance().stopLogging(this)
        super.onPause()
    }
}
