/*
 * The two user actions that can be logged through AiDeal.
 */
package com.minevel.aideal

/** A user action on the page that is logged through AiDeal.log(action). */
enum class Action {
    DidRedeemCoupon,
    DidAddToCart
}
