/*
 * Callbacks that a shown in-app badge invokes; InAppManager's Actions implements them for each
 * campaign.
 */
package com.minevel.aiqua.sdk.condition

/** What a shown in-app campaign reports: a tap on it and a request to close it. */
interface ActionListener {
    fun onClick()
    fun onClose()
}
