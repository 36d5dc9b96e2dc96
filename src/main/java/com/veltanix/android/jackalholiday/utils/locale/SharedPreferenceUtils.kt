/*
 * Reads and writes string settings in either a named private preferences file or the app's default
 * preferences. With IS_ENCRYPTED on, it stores both name and value as hex of their MCrypt
 * encryption. MCrypt always encrypts the same text to the same bytes, so a getter or delete
 * re-encrypts the plain name to reach the entry a setter wrote. Int, Long and Boolean values
 * travel as their toString text and are parsed back by the typed getters. Writes go through apply,
 * so they reach disk asynchronously.
 */
package com.veltanix.android.jackalholiday.utils.locale

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.preference.PreferenceManager

class SharedPreferenceUtils(private val context: Context) {

    /**
     * File name for the methods without Default in their name; the Default variants use
     * PreferenceManager's default file instead.
     */
    private val PREFS_NAME = "com.veltanix.android.jackalholiday"
    private val IS_ENCRYPTED = true

    fun deleteSharedPreference(pName: String) {
        val pref: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val edit = pref.edit()

        var key = pName
        if (IS_ENCRYPTED) {
            val crypt = MCrypt.getInstance()
            // An empty name makes encrypt throw, so the plain name is kept as the key; the setters
            // and getters fall back the same way.
            try {
                key = MCrypt.bytesToHex(crypt.encrypt(key))
            } catch (e: Throwable) {
            }

        }

        edit.remove(key)
        edit.apply()
    }

    fun deleteDefaultSharedPreference(pName: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()

        var key = pName
        if (IS_ENCRYPTED) {
            val crypt = MCrypt.getInstance()
            try {
                key = MCrypt.bytesToHex(crypt.encrypt(key))
            } catch (e: Throwable) {
            }

        }

        edit.remove(key)
        edit.apply()
    }

    fun clearSharedPreference() {
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val edit = pref.edit()
        // Removes every entry in this file, whatever key form it was stored under.
        edit.clear()
        edit.apply()
    }

    fun clearDefaultSharedPreference() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()
        edit.clear()
        edit.apply()
    }

    fun setSharedPreference(pName: String, pValue: String?) {
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val edit = pref.edit()

        var key = pName
        var value = pValue
        if (IS_ENCRYPTED) {
            val crypt = MCrypt.getInstance()
            try {
                key = MCrypt.bytesToHex(crypt.encrypt(key))
            } catch (e: Throwable) {
            }

            try {
                // A null or blank value is stored as an empty string, not encrypted; the getters
                // read that as absent and return their default.
                value = if (!value.isNullOrBlank())
                    MCrypt.bytesToHex(crypt.encrypt(value))
                else ""
            } catch (e: Throwable) {
            }

        }

        edit.putString(key, value)
        edit.apply()
    }

    fun setDefaultSharedPreference(pName: String, pValue: String?) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val edit = prefs.edit()

        var key = pName
        var value = pValue
        if (IS_ENCRYPTED) {
            val crypt = MCrypt.getInstance()
            try {
                key = MCrypt.bytesToHex(crypt.encrypt(key))
            } catch (e: Throwable) {
            }

            try {
                value = if (!value.isNullOrBlank())
                    MCrypt.bytesToHex(crypt.encrypt(value))
                else ""
            } catch (e: Throwable) {
            }

        }

        edit.putString(key, value)
        edit.apply()
    }

    fun setSharedPreference(name: String, value: Int?) {
        // A null Int is stored as the text "null", since toString on a nullable value gives that.
        setSharedPreference(name, value.toString())
    }

    fun setDefaultSharedPreference(name: String, value: Int) {
        setDefaultSharedPreference(name, value.toString())
    }

    fun setSharedPreference(name: String, value: Long) {
        setSharedPreference(name, value.toString())
    }

    fun setDefaultSharedPreference(name: String, value: Long) {
        setDefaultSharedPreference(name, value.toString())
    }

    fun setSharedPreference(name: String, value: Boolean) {
        setSharedPreference(name, value.toString())
    }

    fun setDefaultSharedPreference(name: String, value: Boolean) {
        setDefaultSharedPreference(name, value.toString())
    }

    @JvmOverloads
    fun getSharedPreference(name: String, default: String = ""): String {
        val pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        return if (!IS_ENCRYPTED) {
            pref.getString(name, default) ?: default
        } else {
            // A fresh MCrypt rather than the shared instance; it holds the same key and IV, so its
            // hex key matches the one the setters wrote.
            val crypt = MCrypt()

            var key = name
            try {
                key = MCrypt.bytesToHex(crypt.encrypt(key))
            } catch (e: Throwable) {
            }

            try {
                val encrypted = pref.getString(key, default)
                // A null from getString counts as present, via != false, while an empty string
                // gives default. Otherwise decrypt strips zero bytes, and trim then drops spaces
                // and control characters at both ends, so a stored '  abc ' comes back as 'abc'.
                // Any failure, such as decrypting a non-blank default returned for a missing key,
                // yields default.
                if (encrypted?.isNotBlank() != false) String(crypt.decrypt(encrypted)).trim { it <= ' ' } else default
            } catch (e: Throwable) {
                default
            }

        }
    }

    @JvmOverloads
    fun getDefaultSharedPreference(name: String, default: String = ""): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)

        return if (!IS_ENCRYPTED) {
            // Unlike getSharedPreference, a null here becomes an empty string rather than default.
            prefs.getString(name, default) ?: ""
        } else {
            val crypt = MCrypt()

            var key = name
            try {
                key = MCrypt.bytesToHex(crypt.encrypt(key))
            } catch (e: Throwable) {
            }

            try {
                val encrypted = prefs.getString(key, default)
                if (encrypted?.isNotBlank() != false) String(crypt.decrypt(encrypted)).trim { it <= ' ' } else default
            } catch (e: Throwable) {
                default
            }

        }
    }

    @JvmOverloads
    fun getSharedPreferenceInt(name: String, default: Int = -1): Int {
        val value = getSharedPreference(name)
        // A missing or blank entry gives default, e.g. -1; stored text that is not a number makes
        // toInt throw NumberFormatException.
        return if (value.isNotBlank()) value.toInt() else default
    }

    @JvmOverloads
    fun getDefaultSharedPreferenceInt(name: String, default: Int = -1): Int {
        val value = getDefaultSharedPreference(name)
        return if (value.isNotBlank()) value.toInt() else default
    }

    @JvmOverloads
    fun getSharedPreferenceLong(name: String, default: Long = -1L): Long {
        val value = getSharedPreference(name)
        return if (value.isNotBlank()) value.toLong() else default
    }

    @JvmOverloads
    fun getDefaultSharedPreferenceLong(name: String, default: Long = -1L): Long {
        val value = getDefaultSharedPreference(name)
        return if (value.isNotBlank()) value.toLong() else default
    }

    @JvmOverloads
    fun getSharedPreferenceBoolean(name: String, default: Boolean = false): Boolean {
        val value = getSharedPreference(name)
        // toBoolean is true only for "true" in any letter case, so other stored text gives false
        // rather than default.
        return if (value.isNotBlank()) value.toBoolean() else default
    }

    @JvmOverloads
    fun getDefaultSharedPreferenceBoolean(name: String, default: Boolean = false): Boolean {
        val value = getDefaultSharedPreference(name)
        return if (value.isNotBlank()) value.toBoolean() else default
    }

    /** Whether [url] is on the web site's own host, the host of the stored url_login. */
    fun isOwnUrl(url: String?): Boolean {
        // A null url returns false at once. A url without a host, or one whose host differs from
        // the stored url_login's, gives false; an unset url_login reads as "", whose host is null.
        val host = Uri.parse(url ?: return false).host
        return host != null && host == Uri.parse(getSharedPreference("url_login")).host
    }

}
