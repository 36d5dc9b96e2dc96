/*
 * Encrypts strings with AES in CBC mode under a fixed key and IV from the companion object, and
 * converts cipher bytes to and from upper-case hex. The cipher is requested without padding, so
 * encrypt pads the UTF-8 bytes with NULs to a 16-byte multiple and decrypt strips zero bytes
 * afterwards. Every call re-initialises the one Cipher, and a shared instance is reached through
 * getInstance.
 */
package com.veltanix.android.jackalholiday.utils.locale

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class MCrypt {
    /**
     * Stays null if the transformation is unavailable; encrypt and decrypt then fail at the !! and
     * report it as their generic Exception.
     */
    private var cipher: Cipher? = null

    private val keySpec: SecretKeySpec
    private val ivSpec: IvParameterSpec

    init {
        ivSpec = IvParameterSpec(IV.toByteArray())
        keySpec = SecretKeySpec(SECRET_KEY.toByteArray(), "AES")
        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding")
        } catch (e: Throwable) {
        }
    }

    @Throws(Exception::class)
    fun encrypt(text: String?): ByteArray {
        if (text.isNullOrEmpty())
            throw Exception("")
        try {
            // The key and IV are the same on every call, so equal text always yields equal bytes;
            // SharedPreferenceUtils relies on this to find an encrypted key again.
            cipher!!.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)
            return cipher!!.doFinal(padString(text).toByteArray())
        } catch (e: Throwable) {
            throw Exception("")
        }
    }

    @Throws(Exception::class)
    fun decrypt(code: String?): ByteArray {
        if (code.isNullOrEmpty())
            throw Exception("")
        try {
            cipher!!.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)
            // doFinal throws unless the input is a whole number of 16-byte blocks, and every
            // failure leaves as an Exception with an empty message.
            val decrypted = cipher!!.doFinal(hexToBytes(code))

            // Drop as many bytes from the end as there are zero bytes in the block
            var trim = 0
            // Example: a block holding 'abcde' plus 11 NULs gives trim 11, leaving the five text
            // bytes.
            for (i in decrypted.size - 1 downTo 0) if (decrypted[i].toInt() == 0) trim++

            if (trim > 0) {
                val newArray = ByteArray(decrypted.size - trim)
                System.arraycopy(decrypted, 0, newArray, 0, decrypted.size - trim)
                return newArray
            }

            return decrypted
        } catch (e: Throwable) {
            throw Exception("")
        }
    }

    // Pads with NUL characters up to the next multiple of the AES block size
    private fun padString(pSource: String): String {
        var string = pSource
        var paddingChar = '\u0000'
        val size = 16
        // Counted in UTF-8 bytes, as encrypt ciphers them
        val remainder = string.toByteArray().size % size
        // This always adds 1 to 16 NULs. 5 bytes get 11, and 16 bytes get a full extra 16.
        val padLength = size - remainder
        for (i in 0 until padLength) {
            string += paddingChar
        }
        return string
    }

    companion object {
        private const val IV = "IV_PLACEHOLDER16"
        private const val SECRET_KEY = "YOUR_32_CHAR_AES_KEY_PLACEHOLDER"

        private var HEX_CHARS = "0123456789ABCDEF".toCharArray()
        private val mInstance: MCrypt = MCrypt()

        @Synchronized
        fun getInstance(): MCrypt {
            return mInstance
        }

        fun bytesToHex(bytes: ByteArray): String {
            val result = StringBuffer()
            bytes.forEach {
                val octet = it.toInt()
                // Masking before the shift keeps a negative byte's sign bits out, so 0xAB (-85)
                // gives indices 10 and 11, 'A' then 'B'.
                val firstIndex = (octet and 0xF0).ushr(4)
                val secondIndex = octet and 0x0F
                result.append(HEX_CHARS[firstIndex])
                result.append(HEX_CHARS[secondIndex])
            }
            return result.toString()
        }

        fun hexToBytes(str: String?): ByteArray? {
            if (str == null || str.length < 2)
                return null
            else {
                // An odd last digit is ignored, so 'ABC' gives the single byte 0xAB; a non-hex
                // pair throws NumberFormatException.
                val len = str.length / 2
                val buffer = ByteArray(len)
                for (i in 0 until len)
                    buffer[i] = Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16).toByte()
                return buffer
            }
        }
    }
}
