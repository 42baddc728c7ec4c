/*
 * Adds lenient JSONObject readers and a key-subset copier. Each one holds the receiver's monitor
 * while it reads, so callers that also lock on the object see a consistent view.
 */
package app.json

import org.json.JSONObject

internal fun JSONObject.getString(name: String, fallback: String?): String? {
  synchronized(this) {
    // Values that are not Strings fall back too, so a stored 5 returns fallback.
    return when (val value = opt(name)) {
      is String -> value
      else -> fallback
    }
  }
}

internal fun JSONObject.optJSONObjects(name: String): List<JSONObject> {
  synchronized(this) {
    val list = ArrayList<JSONObject>()
    val arr = optJSONArray(name) ?: return list
    for (i in 0 until arr.length()) {
      list.add(arr.getJSONObject(i))
    }
    return list
  }
}

internal fun JSONObject.optClone(vararg names: String): JSONObject {
  return JSONObject().also { subset -> optCopy(subset, *names) }
}

internal fun JSONObject.optCopy(to: JSONObject, vararg names: String) {
  synchronized(this) { names.forEach { name -> opt(name)?.let { to.put(name, it) } } }
}
