/*
 * Writes a PageType as its string form and reads one back by passing the JSON value's toString to
 * PageType.fromString.
 */
package com.minevel.aideal.model

import com.minevel.aideal.PageType
import com.minevel.common.json.ValueSerializer

internal object PageTypeSerializer : ValueSerializer<PageType> {
    override fun fromJsonValue(jsonValue: Any?): PageType {
        return PageType.fromString(jsonValue.toString())
    }

    override fun toJsonValue(value: PageType): Any = value.toString()
}
