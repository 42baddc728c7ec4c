/*
 * Serializes a list of page types for JSON output.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.ValueSerializer

internal object PageTypesSerializer : ValueSerializer<ArrayList<PageType>> {
    override fun fromJsonValue(jsonValue: Any?): ArrayList<PageType> {
        return ArrayList()
    }

    /**
     * Returns a plain list of each type's toString, sized up front, rather than a JSONArray.
     */
    override fun toJsonValue(value: ArrayList<PageType>): Any? {
        val pageTypes = ArrayList<String>(value.size)
        for (pageType in value) {
            pageTypes.add(pageType.toString())
        }
        return pageTypes
    }
}
