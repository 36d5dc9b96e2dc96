/*
 * Both overloads forward to android.util.Log at error level; the second also logs the throwable's
 * stack trace.
 */
package com.veltanix.android.jackalholiday.utils

import android.util.Log

/** The app's error log. */
object Debug {

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun e(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
