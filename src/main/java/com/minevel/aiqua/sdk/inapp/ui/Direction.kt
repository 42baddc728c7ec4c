/*
 * Lists the two screen edges, left and right, used to place a badge.
 */
package com.minevel.aiqua.sdk.inapp.ui

/** The side of the screen a badge sits on. */
enum class Direction {
    LEFT,
    RIGHT,
}
