/*
 * Writes a template type as its identifier string and reads it back through
 * TemplateType.fromString, so null or unmatched values become UNKNOWN.
 */
package com.minevel.aideal.model

import com.minevel.common.json.ValueSerializer

internal object TemplateTypeSerializer : ValueSerializer<TemplateType> {
    override fun fromJsonValue(jsonValue: Any?): TemplateType {
        return TemplateType.fromString(jsonValue.toString())
    }

    override fun toJsonValue(value: TemplateType): Any {
        return value.type
    }
}
