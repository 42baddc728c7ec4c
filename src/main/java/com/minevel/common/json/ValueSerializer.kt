/*
 * Holds the table of custom serializers that both JSON directions consult before their generic
 * handling, along with the camel to snake case key rule they share.
 */
package com.minevel.common.json

import com.minevel.aideal.BadgePositionOverride
import com.minevel.aideal.PageType
import com.minevel.aideal.model.BadgePositionOverrideSerializer
import com.minevel.aideal.model.PageTypeSerializer
import com.minevel.aideal.model.PageTypesSerializer
import com.minevel.aideal.model.TemplateType
import com.minevel.aideal.model.TemplateTypeSerializer
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/**
 * Converts a value of a type that is not written as a plain JSON object, such as a sealed class
 * written as a string.
 */
interface ValueSerializer<T> {
    /**
     * Deserialization calls this before its null check, so it also receives null and
     * JSONObject.NULL and decides what they mean.
     */
    fun fromJsonValue(jsonValue: Any?): T?

    fun toJsonValue(value: T): Any?
}

/**
 * Marks a model class that is read from JSON text.
 */
@Target(AnnotationTarget.CLASS)
annotation class Deserialization

/**
 * The serializers used for these declared types, keyed by the type's name.
 */
@OptIn(ExperimentalStdlibApi::class)
private val valueSerializers: Map<String, ValueSerializer<*>> = mapOf(
    typeOf<PageType>().javaType.typeName to PageTypeSerializer,
    typeOf<ArrayList<PageType>>().javaType.typeName to PageTypesSerializer,
    typeOf<TemplateType>().javaType.typeName to TemplateTypeSerializer,
    typeOf<BadgePositionOverride>().javaType.typeName to BadgePositionOverrideSerializer,
)

/**
 * The lookup compares Java type names exactly. The list entry therefore matches only a type named
 * as ArrayList<PageType>, and other collections of PageType get the generic handling. A miss
 * returns null.
 */
@Suppress("UNCHECKED_CAST")
internal fun Type.valueSerializer(): ValueSerializer<Any>? = valueSerializers[typeName] as ValueSerializer<Any>?

/**
 * Property names are written in snake case: ignorePagetypes is the key ignore_pagetypes.
 */
internal fun String.toJsonKey(): String =
    fold(StringBuilder()) { key, char ->
        if (char.isUpperCase()) key.append('_').append(char.lowercaseChar()) else key.append(char)
    }.toString()
