package com.veltanix.android.jackalholiday.data.domain.model

/** Progress of a back-end request, as a screen shows it. */
enum class State { LOADING, SUCCESS, ERROR }
