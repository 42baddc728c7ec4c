package com.minevel.aideal

import com.minevel.common.MinevelLogger

/** An object to label a page with custom attributes, including page type and login session. */
class Attributes
/**
 * Private, so instances come only from Builder.build.
 */
private constructor(
    val pageType: PageType?,
    val pageTypes: ArrayList<PageType>?,
    val loggedIn: Boolean?,
    val itemPrice: Float?,
    val cartPrice: Float?
) {

  class Builder {
    private var pageType: PageType? = null
    private var pageTypes: ArrayList<PageType>? = null
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null

    /**
     * Sets the page type.
     *
     * @param type Page type
     * @return Builder
     */
    fun pageType(type: PageType?): Builder {
      this.pageType = type
      // Runs after every setter call. It only logs a warning, and both values are still kept and
      // passed to build.
      checkIfPageTypeAndPageTypesSetSimultaneously()
      return this
    }

    /**
     * Sets the page types.
     *
     * @param types list of page types
     * @return Builder
     */
    fun pageTypes(types: ArrayList<PageType>?): Builder {
      this.pageTypes = types
      // An empty or null list never triggers the warning, even with pageType set.
      checkIfPageTypeAndPageTypesSetSimultaneously()
      return this
    }

    /**
     * Indicate user is logged in or not.
     *
     * @param isLogIn User is logged in or not
     * @return Builder
     */
    fun loggedIn(isLogIn: Boolean?): Builder {
      this.loggedIn = isLogIn
      return this
    }

    /**
     * Sets the price of the item while user is browsing to item detail page.
     *
     * @param price Item price
     * @return Builder
     */
    fun itemPrice(price: Float?): Builder {
      this.itemPrice = price
      return this
    }

    /**
     * Sets the total cart price while user is browsing to cart page.
     *
     * @param price Cart price
     * @return Builder
     */
    fun cartPrice(price: Float?): Builder {
      this.cartPrice = price
      return this
    }

    /**
     * Creates [Attributes] object
     *
     * @return An Attributes object
     */
    fun build(): Attributes =
        Attributes(
            pageType = pageType,
            pageTypes = pageTypes,
            loggedIn = loggedIn,
            itemPrice = itemPrice,
            cartPrice = cartPrice,
        )

    /**
     * Warns again on each pageType or pageTypes call while both are set.
     */
    private fun checkIfPageTypeAndPageTypesSetSimultaneously() {
      if (pageType != null && !pageTypes.isNullOrEmpty()) {
        MinevelLogger.Loggers.w(
            "pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")
      }
    }
  }
}
