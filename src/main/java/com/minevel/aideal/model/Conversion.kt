/*
 * Describes a conversion assembled through a fluent builder in which only id is required and every
 * other field stays null unless its setter is called. Each setter returns the same Builder through
 * apply, so calls can be chained. build copies the current values into a new Conversion, so
 * reassigning a builder field afterwards does not change a conversion already built.
 */
package com.minevel.aideal.model

import java.util.Currency

class Conversion private constructor(
    val id: String,
    val name: String? = null,
    val couponCodes: ArrayList<String>? = null,
    val totalQuantity: Int? = null,
    val totalPrice: Double? = null,
    val items: ArrayList<ConversionItem>? = null,
    val currency: String? = null,

) {
    data class Builder(
        private val id: String,
    ) {

        private var name: String? = null

        private var couponCodes: ArrayList<String>? = null

        private var totalQuantity: Int? = null

        private var totalPrice: Double? = null

        private var items: ArrayList<ConversionItem>? = null

        private var currency: String? = null

        fun name(name: String?) = apply { this.name = name }

        fun couponCodes(codes: ArrayList<String>?) =
            apply { this.couponCodes = codes }

        fun totalQuantity(quantity: Int?) =
            apply { this.totalQuantity = quantity }

        fun totalPrice(price: Double?) =
            apply { this.totalPrice = price }

        fun items(items: ArrayList<ConversionItem>?) =
            apply { this.items = items }

        /**
         * The currency is stored as the text of Currency.toString, which is the ISO 4217 code, for
         * example EUR.
         */
        fun currency(currency: Currency) =
            apply { this.currency = currency.toString() }

        fun build() = Conversion(
            id = id,
            name = name,
            couponCodes = couponCodes,
            totalQuantity = totalQuantity,
            totalPrice = totalPrice,
            items = items,
            currency = currency,
        )
    }
}
