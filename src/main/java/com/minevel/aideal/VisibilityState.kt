/*
 * Page visibility values whose strings are lowercase: "visible" and "hidden".
 */
package com.minevel.aideal

enum class VisibilityState {
    VISIBLE,
    HIDDEN;

    override fun toString(): String = super.toString().lowercase()
}
