/*
 * Exception that only carries a message to its MinevelException base.
 */
package com.minevel.common

class MalformedJSONException(message: String) : MinevelException(message)
