/*
 * Keeps typed values with an expiry time in a private SharedPreferences file, storing each one as
 * a JSON string under the caller's key. Every put method goes through put, which wraps the value
 * with its expiry and its class simple name. Every typed get goes through getCache, which drops
 * missing, unreadable or expired entries, and then checks the stored type name against what was
 * read. Gets return defValue when no live entry exists, and throw ClassCastException when an entry
 * exists but holds another type.
 */
package com.minevel.common

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONException
import org.json.JSONObject

internal open class CacheStorage(application: Application) {

    /**
     * Every instance opens the same named file, so keys are shared across instances and clear
     * wipes all of them.
     */
    private val sharedPreferences: SharedPreferences = application.getSharedPreferences(NAMESPACE, Context.MODE_PRIVATE)

    fun putString(key: String, value: String, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getString(key: String, defValue: String? = null, force: Boolean = false): String? {
        // Inside run the receiver is the cached JSONObject, so getString below is JSONObject's
        // own; a missing or unreadable field becomes a ClassCastException.
        return getCache(key, force)?.run {
            try {
                val value = getString(VALUE_KEY)
                val type = getString(TYPE_KEY)
                validateType(value, type)
                value
            } catch (exception: JSONException) {
                throw ClassCastException(exception.message)
            }
        } ?: defValue
    }

    fun putLong(key: String, value: Long, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getLong(key: String, defValue: Long? = null, force: Boolean = false): Long? {
        return getCache(key, force)?.run {
            try {
                // JSONObject.getLong coerces numbers, so an entry stored by putInt reads back as
                // Long 5, and the name Long fails validation against the stored Integer.
                val value = getLong(VALUE_KEY)
                val type = getString(TYPE_KEY)
                validateType(value, type)
                value
            } catch (exception: JSONException) {
                throw ClassCastException(exception.message)
            }
        } ?: defValue
    }

    fun putInt(key: String, value: Int, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getInt(key: String, defValue: Int? = null, force: Boolean = false): Int? {
        return getCache(key, force)?.run {
            try {
                val value = getInt(VALUE_KEY)
                val type = getString(TYPE_KEY)
                validateType(value, type)
                value
            } catch (exception: JSONException) {
                throw ClassCastException(exception.message)
            }
        } ?: defValue
    }

    fun putBoolean(key: String, value: Boolean, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getBoolean(key: String, defValue: Boolean? = null, force: Boolean = false): Boolean? {
        return getCache(key, force)?.run {
            try {
                val value = getBoolean(VALUE_KEY)
                val type = getString(TYPE_KEY)
                validateType(value, type)
                value
            } catch (exception: JSONException) {
                throw ClassCastException(exception.message)
            }
        } ?: defValue
    }

    fun putJSONObject(key: String, value: JSONObject, maxAge: Int) {
        put(key, value, maxAge)
    }

    @JvmOverloads
    fun getJSONObject(key: String, defValue: JSONObject? = null, force: Boolean = false): JSONObject? {
        return getCache(key, force)?.run {
            try {
                val value = getJSONObject(VALUE_KEY)
                val type = getString(TYPE_KEY)
                validateType(value, type)
                value
            } catch (exception: JSONException) {
                throw ClassCastException(exception.message)
            }
        } ?: defValue
    }

    fun remove(key: String) {
        sharedPreferences.edit {
            remove(key)
        }
    }

    fun clear() {
        sharedPreferences.edit {
            clear()
        }
    }

    private fun put(key: String, value: Any, maxAge: Int) {
        // maxAge is in seconds; widening to Long before multiplying keeps large ages from
        // overflowing, e.g. 3,000,000 s becomes 3,000,000,000 ms.
        val expireAt = System.currentTimeMillis() + maxAge.toLong() * 1000
        val data = JSONObject().apply {
            put(EXPIRATION_KEY, expireAt)
            put(VALUE_KEY, value)
            // This simple name, e.g. Integer or JSONObject, is what validateType later compares
            // against.
            put(TYPE_KEY, value::class.java.simpleName)
        }
        sharedPreferences.edit {
            putString(key, data.toString())
        }
    }

    private fun getCache(key: String, force: Boolean): JSONObject? {
        try {
            // Absent keys, non-string values and text that is not JSON all end as null, which the
            // getters turn into defValue.
            val rawData = sharedPreferences.getString(key, null) ?: return null
            val data = JSONObject(rawData)
            if (data.isNull(VALUE_KEY)) {
                return null
            } else if (force) {
                // Expired entries are still returned when forced.
                return data
            }
            // Expired entries are only skipped here, not deleted, so a forced read still reaches
            // them until remove or clear.
            val expiredAt = data.getLong(EXPIRATION_KEY)
            if (expiredAt < System.currentTimeMillis()) {
                return null
            }
            return data
        } catch (_: ClassCastException) {
            return null
        } catch (_: JSONException) {
            return null
        }
    }

    /**
     * Fails when the type name of the value read differs from the name saved at put time.
     */
    private fun validateType(value: Any, actualType: String) {
        val type = value::class.java.simpleName
        if (type != actualType) {
            throw ClassCastException("Value $value of type $actualType cannot be converted to $type")
        }
    }

    private companion object {
        const val NAMESPACE = "minevel_cache_storage"

        const val EXPIRATION_KEY = "expireAt"
        const val VALUE_KEY = "value"
        const val TYPE_KEY = "type"
    }
}
