/*
 * Formats numbers as rupiah text, checks and reads text input, hashes strings to lowercase MD5 hex
 * and pads prices with dots to a fixed width. Each method works only on its arguments and keeps no
 * state between calls.
 */
package com.veltanix.android.jackalholiday.utils

import android.content.Context
import android.util.Patterns
import android.widget.EditText
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.NumberFormat
import java.util.Locale

class StringUtils internal constructor(private val context: Context) {

    fun toRupiahFormat(nominal: String): String {

        // Throws NumberFormatException if nominal is not numeric text.
        val amount : Double = nominal.toDouble()
        val localeID = Locale.US
        val formatRupiah = NumberFormat.getCurrencyInstance(localeID)

        // The sign is added back below, so it is not formatted twice
        val rp = formatRupiah.format(Math.abs(amount))

        // The US format uses comma grouping and a period before cents, so the two are swapped and
        // the cents part is cut off after rounding: 1234.5 becomes "$1,234.50", then "$1.234,50",
        // then "$1.234", then "Rp. 1.234".
        val split = rp.replace(",","#").replace(".",",").replace("#",".").split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()

        return if(amount<0){
            split[0].replace("$", "Rp. -")
        }else{
            split[0].replace("$", "Rp. ")
        }
    }

    /**
     * Works like the String overload: -2500 gives "$2,500.00", then "$2.500", then "Rp. -2.500".
     */
    fun toRupiahFormat(nominal: Int): String {

        val amount : Double = nominal.toDouble()
        val localeID = Locale.US
        val formatRupiah = NumberFormat.getCurrencyInstance(localeID)

        // The sign is added back below, so it is not formatted twice
        val rp = formatRupiah.format(Math.abs(amount))

        val split = rp.replace(",","#").replace(".",",").replace("#",".").split(Regex(",")).dropLastWhile { it.isEmpty() }.toTypedArray()

        return if(amount<0){
            split[0].replace("$", "Rp. -")
        }else{
            split[0].replace("$", "Rp. ")
        }
    }

    fun validateText(text: String): Boolean {
        return text.isNotEmpty()
    }

    fun validateEmail(text: EditText): Boolean {
        // The whole text must match the platform email pattern, so empty text returns false.
        return Patterns.EMAIL_ADDRESS.matcher(str(text)).matches()
    }

    fun str(text: EditText): String {
        return text.text.toString()
    }

    fun MD5(md5: String): String? {
        try {
            val md = MessageDigest.getInstance("MD5")
            val array = md.digest(md5.toByteArray())
            val sb = StringBuffer()
            for (i in array.indices) {
                // OR-ing with 0x100 forces three hex digits, and the first is dropped to keep a
                // leading zero: byte 0x0A becomes "10a", then "0a".
                sb.append(Integer.toHexString(array[i].toInt() and 0xFF or 0x100).substring(1, 3))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        // Reached only when the MD5 algorithm is unavailable.
        return null
    }

    fun setSpace(harga: String?): String {
        val buffer = StringBuilder()
        // The text must not be null. "5000" gives 36 dots then "5000". Text longer than 40 makes
        // length negative, so only its last 40 characters are kept.
        val length = 40 - harga!!.length
        for (i in 0..39) {
            if (i < length) {
                buffer.append(".")
            } else {
                buffer.append(harga.substring(i - length, i - length + 1))
            }
        }
        return buffer.toString()
    }

}
