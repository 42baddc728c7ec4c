/*
 * Resolves the Window behind a Context and offers it to Java callers under the name windowOf.
 */
package com.minevel.aideal.ext

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.view.Window

/**
 * An Activity gives its own window, a Fragment its host activity's window; any other type throws,
 * naming the class.
 */
internal val Context.window: Window
    get() =
        when (this) {
            is Activity -> window
            is Fragment -> activity.window
            else -> throw IllegalArgumentException("Unknown context type! ${this::class.java.simpleName}")
        }

// The property getter already has the JVM name getWindow.
@JvmName("windowOf")
internal fun getWindow(owner: Context): Window = owner.window
