/*
 * Keeps the Context it is built with and declares no members.
 */
package com.veltanix.android.jackalholiday.utils

import android.content.Context

class ImageUtils(private val context: Context)
