/*
 * serialize builds the JSON text in one StringBuilder. writeValue dispatches on the runtime value
 * and applies a registered serializer for the declared type first. writeObject handles anything
 * else, recursing through the properties declared in the constructor. The declared type is passed
 * down, so list elements, map values and properties can find their serializers.
 */
package com.minevel.common.json.serialization

import com.minevel.common.joinToStringBuilder
import com.minevel.common.json.toJsonKey
import com.minevel.common.json.valueSerializer
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType
import org.json.JSONObject

/**
 * Writes a model object as JSON text: each constructor property under its snake case key.
 */
fun serialize(value: Any): String = StringBuilder().also { it.writeValue(value, value.javaClass) }.toString()

private fun StringBuilder.writeValue(value: Any?, type: Type) {
    val serializer = type.valueSerializer()
    when {
        value == null -> append("null")
        // The converted value is written again with its own class as the type, so, for example, a
        // string result is quoted.
        serializer != null -> serializer.toJsonValue(value).let { writeValue(it, it?.javaClass ?: type) }
        value is String -> append(JSONObject.quote(value))
        value is Boolean -> append(value)
        // NaN and infinities have no JSON form.
        value is Number -> append(if (value.toDouble().isFinite()) JSONObject.numberToString(value) else "null")
        value is Iterable<*> -> value.joinToStringBuilder(this, ",", "[", "]") { writeValue(it, elementType(type, it)) }
        // Map keys are always written as quoted strings made with toString.
        value is Map<*, *> -> value.entries.joinToStringBuilder(this, ",", "{", "}") {
            append(JSONObject.quote(it.key.toString())).append(':').writeValue(it.value, elementType(type, it.value, 1))
        }
        else -> writeObject(value)
    }
}

private fun StringBuilder.writeObject(value: Any) {
    val kClass = value::class
    val properties = kClass.memberProperties.associateBy { it.name }
    // Properties follow the primary constructor's order, and constructor parameters without a
    // matching property are skipped. A class without a primary constructor has all of its member
    // properties written.
    val names = kClass.primaryConstructor?.parameters?.mapNotNull { it.name } ?: properties.keys.toList()
    names.mapNotNull { properties[it] }.joinToStringBuilder(this, ",", "{", "}") { property ->
        property.isAccessible = true
        append(JSONObject.quote(property.name.toJsonKey())).append(':')
        writeValue(property.getter.call(value), property.returnType.javaType)
    }
}

/**
 * The declared type argument of a collection or map, else the element's own class.
 */
private fun elementType(type: Type, element: Any?, index: Int = 0): Type =
    (type as? ParameterizedType)?.actualTypeArguments?.getOrNull(index)?.takeIf { it is Class<*> || it is ParameterizedType }
        ?: element?.javaClass ?: Any::class.java
