/*
 * Mutable holder for a user's full name, phone number and email.
 */
package com.veltanix.android.jackalholiday.data.domain.model

/**
 * Every field defaults to an empty string, so it can be constructed without arguments.
 */
class User(
    var fullname: String = "",
    var phonenumber: String = "",
    var email: String= ""
)
