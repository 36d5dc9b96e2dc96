/*
 * Declares an empty class named di with no members or behavior.
 */
package com.veltanix.android.jackalholiday.di

class di
