/*
 * Holds one parameter condition read from JSON. A missing or unknown op leaves operator null, and
 * a missing param becomes empty.
 */
package com.minevel.aiqua.sdk.condition

import org.json.JSONObject

/**
 * Generic condition supporting operators (=, !=, contains, etc.)
 */
class Condition(jsonObject: JSONObject) {
    val operator = ConditionOperator.fromSymbol(jsonObject.optString("op", ""))
    val param = jsonObject.optString("param", "")
    val value = jsonObject.opt("value")
}
