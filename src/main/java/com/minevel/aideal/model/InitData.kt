/*
 * Builds init data from a JSON string. Page type names are mapped through PageType.fromString, and
 * the other values are read with the lenient opt getters, so absent keys give defaults instead of
 * errors. Text that is not a JSON object makes it throw JSONException.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import org.json.JSONException
import org.json.JSONObject

internal data class InitData(
    var uuid: String?,
    var usid: String?,
    var sid: String? = null,
    val pageTypes: ArrayList<PageType>,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?,
    val url: String? = null,
    val sdkVersion: String = "7.8.0"
){
    companion object {
        @Throws(JSONException::class)
        fun parseInitDataFromString(initDataString: String): InitData {
            val jsonObject = JSONObject(initDataString)
            // A missing or non-array page_types key leaves the list empty.
            val pageTypesJsonArray = jsonObject.optJSONArray("page_types")
            val pageTypes = ArrayList<PageType>()
            if (pageTypesJsonArray != null) {
                for (i in 0 until pageTypesJsonArray.length()) {
                    pageTypes.add(PageType.fromString(pageTypesJsonArray.get(i).toString()))
                }
            }

            // Parse the JSON object to create an instance of InitData
            return InitData(
                uuid = jsonObject.optString("uuid"),
                usid = jsonObject.optString("usid"),
                sid = jsonObject.optString("sid"),
                pageTypes = pageTypes,
                loggedIn = jsonObject.optBoolean("is_login"),
                itemPrice = jsonObject.optDouble("item_price").toFloat(),
                cartPrice = jsonObject.optDouble("cart_price").toFloat(),
                url = jsonObject.optString("url")
            )
        }
    }
}
