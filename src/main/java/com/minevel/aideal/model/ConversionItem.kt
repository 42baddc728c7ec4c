/*
 * Holds one conversion item, built only through the nested Builder: the id is fixed when the
 * builder is made, and the other fields stay null unless a setter assigns them.
 */
package com.minevel.aideal.model

/**
 * Class for presenting conversion items.
 */
class ConversionItem private constructor(
    val id: String? = null,
    val name: String? = null,
    val url: String? = null,
    val price: Double? = null,
    val quantity: Int? = null
) {
    /**
     * A builder class for [ConversionItem]
     */
    data class Builder(
        private val id: String
    ) {
        /**
         * These are kept out of the data class constructor, so the Builder's generated equals and
         * hashCode compare only the id.
         */
        private var name: String? = null
        private var url: String? = null
        private var price: Double? = null
        private var quantity: Int? = null

        fun name(name: String?) = this.apply { this.name = name }
        fun url(url: String?) = this.apply { this.url = url }
        fun price(price: Double?) = this.apply { this.price = price }
        fun quantity(quantity: Int?) = this.apply { this.quantity = quantity }

        fun build() = ConversionItem(id, name, url, price, quantity)
    }
}
