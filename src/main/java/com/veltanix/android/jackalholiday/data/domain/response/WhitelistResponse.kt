package com.veltanix.android.jackalholiday.data.domain.response

/** URL parts whose links open outside the app (BaseWebViewActivity's link routing). */
class WhitelistResponse(val data: List<String>?)
