/*
 * Names the kinds of page the SDK deals with and maps each to a lowercase string. toString turns a
 * kind into that string, fromString turns a string back into a kind, and any text that matches no
 * fixed kind becomes a CUSTOM holding that text.
 */
package com.minevel.aideal

sealed class PageType {
    object TOP : PageType()
    object SEARCH : PageType()
    object DETAIL_SEARCH : PageType()
    object CATEGORY : PageType()
    object ITEM_GROUP : PageType()
    object ITEM : PageType()
    object REGISTRATION_FORM : PageType()
    object REGISTRATION : PageType()
    object LOGIN : PageType()
    object MYPAGE : PageType()
    object CART : PageType()
    object CART_FORM : PageType()
    object CONVERSION :PageType()
    class CUSTOM(val type: String) : PageType()

    override fun toString(): String = when (this) {
        is CUSTOM -> this.type
        else -> this::class.simpleName!!.lowercase()
    }

    /**
     * Two values are equal only when their classes match and their strings match. So CUSTOM("top")
     * never equals TOP, while two CUSTOMs with the same text are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (this::class != other?.let { other::class }) return false

        other as PageType
        return this.toString() == other.toString()
    }

    override fun hashCode(): Int = this.toString().hashCode()

    companion object {
        fun fromString(typeString: String): PageType {
            // Only object subclasses are matched, and the match is exact: "detail_search" gives
            // DETAIL_SEARCH, while "Top" or "sale" gives CUSTOM.
            val subtype = PageType::class.sealedSubclasses.firstOrNull {
                it.objectInstance?.let { instance ->
                    typeString == instance.toString()
                } ?: false
            }
            return subtype?.objectInstance ?: CUSTOM(typeString)
        }
    }
}
