/*
 * deserialize parses the whole reader. readValue then walks the JSON against the declared Java
 * type: registered serializers first, then primitives and strings, collections, maps and, for JSON
 * objects, a reflective constructor call in readObject. readObject recurses through readValue for
 * each parameter. Every mismatch ends in a MalformedJSONException thrown through mismatch.
 */
package com.minevel.common.json.deserialization

import com.minevel.common.MalformedJSONException
import com.minevel.common.asJavaClass
import com.minevel.common.isPrimitiveOrString
import com.minevel.common.json.toJsonKey
import com.minevel.common.json.valueSerializer
import java.io.Reader
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaType
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Reads a model object from JSON text. Keys are the snake case of the constructor's parameter
 * names; a missing key takes the parameter's default, or null where the parameter may be null.
 *
 * @throws MalformedJSONException when the text is not a JSON object or does not fit the class
 */
fun <T : Any> deserialize(reader: Reader, kClass: KClass<T>): T {
    // The reader is read to its end and is not closed here. Parse errors are rethrown as
    // MalformedJSONException with the parser's message.
    val json = try {
        JSONTokener(reader.readText()).nextValue()
    } catch (e: JSONException) {
        throw MalformedJSONException(e.message ?: "Unreadable JSON")
    }
    // A top-level JSON null, or a value read as some other class, fails the cast and is reported
    // as malformed.
    @Suppress("UNCHECKED_CAST")
    return readValue(json, kClass.java) as? T ?: throw MalformedJSONException("Expected a ${kClass.simpleName}: $json")
}

private fun readValue(json: Any?, type: Type): Any? {
    type.valueSerializer()?.let { return it.fromJsonValue(json) }
    if (json == null || json == JSONObject.NULL) return null
    val javaClass = type.asJavaClass()
    return when {
        type.isPrimitiveOrString() -> readPrimitive(json, javaClass)
        // Any collection type is filled as an ArrayList, and its elements are read as the first
        // type argument.
        Collection::class.java.isAssignableFrom(javaClass) -> (json as? JSONArray ?: mismatch(json, type)).let { array ->
            (0 until array.length()).mapTo(ArrayList()) { readValue(array.get(it), typeArgument(type, 0)) }
        }
        // Maps keep the JSON key order, and their values are read as the second type argument.
        Map::class.java.isAssignableFrom(javaClass) -> (json as? JSONObject ?: mismatch(json, type)).let { obj ->
            obj.keys().asSequence().associateWithTo(LinkedHashMap()) { readValue(obj.get(it), typeArgument(type, 1)) }
        }
        json is JSONObject -> readObject(json, javaClass.kotlin)
        else -> mismatch(json, type)
    }
}

private fun readPrimitive(json: Any, javaClass: Class<Any>): Any = when (javaClass.kotlin) {
    // Strings accept any JSON value through toString; for example, 42 reads as "42". Numbers are
    // converted by truncation, so 3.9 read as Int gives 3. Boolean accepts only a JSON boolean.
    String::class -> json as? String ?: json.toString()
    Boolean::class -> json as? Boolean ?: mismatch(json, javaClass)
    Int::class -> (json as? Number ?: mismatch(json, javaClass)).toInt()
    Long::class -> (json as? Number ?: mismatch(json, javaClass)).toLong()
    Float::class -> (json as? Number ?: mismatch(json, javaClass)).toFloat()
    Double::class -> (json as? Number ?: mismatch(json, javaClass)).toDouble()
    else -> mismatch(json, javaClass)
}

private fun readObject(json: JSONObject, kClass: KClass<Any>): Any {
    val constructor = kClass.primaryConstructor ?: kClass.constructors.first()
    // isAccessible lets private constructors be called.
    constructor.isAccessible = true
    val arguments = HashMap<KParameter, Any?>()
    for (parameter in constructor.parameters) {
        val key = parameter.name!!.toJsonKey()
        // isNull is true both for a missing key and for an explicit null, so both take the same
        // path below.
        val value = if (json.isNull(key)) null else readValue(json.get(key), parameter.type.javaType)
        when {
            value != null -> arguments[parameter] = value
            // An optional parameter left out of arguments takes its Kotlin default, even when the
            // JSON held an explicit null. For example, {"title":null} for title: String? = "x"
            // gives "x".
            parameter.isOptional -> Unit
            parameter.type.isMarkedNullable -> arguments[parameter] = null
            else -> throw MalformedJSONException("Missing $key for ${kClass.simpleName}")
        }
    }
    return constructor.callBy(arguments)
}

/**
 * Falls back to the last type argument when the index is past the end, and to Any when the type is
 * not parameterized.
 */
private fun typeArgument(type: Type, index: Int): Type =
    (type as? ParameterizedType)?.actualTypeArguments?.let { it.getOrNull(index) ?: it.last() } ?: Any::class.java

private fun mismatch(json: Any, type: Type): Nothing =
    throw MalformedJSONException("Value $json does not fit ${type.typeName}")
