/*
 * Robolectric checks of StringUtils and Utils, each built on the test application context. They
 * cover rupiah and thousands formatting, dot padding, MD5, text and e-mail validation, Indonesian
 * relative times, and messages for HTTP error codes and connection failures. The expected strings
 * fix the exact wording, so changing any text in those classes means changing these tests too.
 */
package com.veltanix.android.jackalholiday.utils

import android.widget.EditText
import com.jakewharton.retrofit2.adapter.rxjava2.HttpException
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.resetAppSingletons
import java.io.IOException
import java.net.ConnectException
import java.util.Date
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

/** Formatting and validation. */
@RunWith(RobolectricTestRunner::class)
class UtilsTest {

    private val strings = StringUtils(app)
    private val utils = Utils(app)

    @After fun tearDown() = resetAppSingletons()

    @Test fun `rupiah keeps whole rupiahs, with the sign once`() {
        // The fraction is cut, not rounded: .89 would round up under any rounding mode, yet
        // 1234567.89 gives 1.234.567, and 0.5 gives 0.
        assertEquals("Rp. 1.234.567", strings.toRupiahFormat("1234567.89"))
        assertEquals("Rp. 0", strings.toRupiahFormat("0.5"))
        // The String and Int overloads agree on negatives, with the minus placed after the prefix.
        assertEquals("Rp. -1.500", strings.toRupiahFormat("-1500"))
        assertEquals("Rp. -25.000", strings.toRupiahFormat(-25000))
        // getFormattedAmount groups with commas and adds no prefix.
        assertEquals("1,500,000", utils.getFormattedAmount(1500000))
    }

    @Test fun `setSpace pads with dots to 40 and keeps the last 40 of longer input`() {
        // Four characters of input plus 36 dots make 40.
        assertEquals(".".repeat(36) + "5000", strings.setSpace("5000"))
        val long = (1..45).joinToString("") { (it % 10).toString() }
        // The 45-digit input loses its first five characters.
        assertEquals(long.takeLast(40), strings.setSpace(long))
    }

    @Test fun `MD5 keeps leading zeros, text and e-mail checks`() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", strings.MD5(""))
        // The second digest begins with 0, so every byte must print as two hex digits.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", strings.MD5("a"))
        assertTrue(strings.validateText("x"))
        assertFalse(strings.validateText(""))
        assertTrue(strings.validateEmail(EditText(app).apply { setText("rina@example.com") }))
        assertFalse(strings.validateEmail(EditText(app).apply { setText("rina@") }))
    }

    @Test fun `time ago changes unit at each boundary`() {
        // Boundaries truncate: 3599 s is 59.98 minutes and shows 59, and 86399 s is 23.99 hours
        // and shows 23.
        fun ago(seconds: Long) = utils.convertTimeToText(Date(System.currentTimeMillis() - seconds * 1000))
        assertEquals("59 Detik yang lalu", ago(59))
        assertEquals("1 Menit yang lalu", ago(60))
        assertEquals("59 Menit yang lalu", ago(3599))
        assertEquals("1 Jam yang lalu", ago(3600))
        assertEquals("23 Jam yang lalu", ago(86399))
        assertEquals("1 Hari yang lalu", ago(86400))
    }

    @Test fun `error messages for HTTP codes and connection failures`() {
        fun http(code: Int) = HttpException(Response.error<Any>(code, ResponseBody.create(null, "")))
        assertEquals("Data Tidak ditemukan", utils.getThrowableMessage(http(404)))
        assertEquals("Akun tidak terverifikasi", utils.getThrowableMessage(http(401)))
        assertEquals("Server sedang diperbaiki silahkan coba beberapa saat lagi", utils.getThrowableMessage(http(500)))
        // ConnectException is an IOException, and both give the same text.
        assertEquals("Tidak dapat terhubung dengan Server", utils.getThrowableMessage(ConnectException()))
        assertEquals("Tidak dapat terhubung dengan Server", utils.getThrowableMessage(IOException()))
    }
}
