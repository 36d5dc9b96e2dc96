/*
 * Tests the preferences reached through sp by writing through sp and reading the raw file through
 * file. They check that names and values never appear in plain text, that blank, missing and
 * undecryptable values fall back to defaults, and that typed reads, deletion and clearing work.
 * They also check that default preferences live in a file of their own. A last test fixes MCrypt's
 * block sizes, hex conversion and which inputs throw.
 */
package com.veltanix.android.jackalholiday.utils.locale

import android.content.Context
import android.preference.PreferenceManager
import com.veltanix.android.jackalholiday.app
import com.veltanix.android.jackalholiday.resetAppSingletons
import com.veltanix.android.jackalholiday.sp
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedPreferenceUtilsTest {

    @After fun tearDown() = resetAppSingletons()

    /**
     * Reopened on each use, so assertions see the raw stored names and values.
     */
    private val file get() = app.getSharedPreferences("com.veltanix.android.jackalholiday", Context.MODE_PRIVATE)

    @Test fun `names and values are stored encrypted and read back`() {
        sp.setSharedPreference("value_token", "rahasia-123")
        // single() requires the file to hold exactly one entry, so each test must start from an
        // empty file.
        val stored = file.all.entries.single()
        assertFalse(stored.key.contains("value_token"))
        assertFalse((stored.value as String).contains("rahasia"))
        // The stored name is upper-case hex, never the plain name.
        assertTrue(stored.key.matches(Regex("[0-9A-F]+")))
        assertEquals("rahasia-123", sp.getSharedPreference("value_token"))
        // Non-ASCII text such as the dash and é must survive the round trip.
        sp.setSharedPreference("alamat", "Jl. Ijen 5, Malang — café")
        assertFalse(file.all.values.any { (it as String).contains("Ijen") })
        assertEquals("Jl. Ijen 5, Malang — café", sp.getSharedPreference("alamat"))
    }

    @Test fun `missing, blank and undecryptable values read as the default`() {
        assertEquals("none", sp.getSharedPreference("kota", "none"))
        sp.setSharedPreference("kota", "  ")
        // A blank value is stored as an empty string and read back as the default.
        assertEquals("", file.all.values.single())
        assertEquals("none", sp.getSharedPreference("kota", "none"))
        // Replacing the stored value with text that is not hex makes decryption fail, which must
        // also give the default.
        file.edit().putString(file.all.keys.single(), "XYZ").commit()
        assertEquals("none", sp.getSharedPreference("kota", "none"))
    }

    @Test fun `typed values, deletion and clearing`() {
        sp.setSharedPreference("count", 42)
        sp.setSharedPreference("since", 1700000000000L)
        sp.setSharedPreference("promo", true)
        assertEquals(42, sp.getSharedPreferenceInt("count"))
        assertEquals(1700000000000L, sp.getSharedPreferenceLong("since"))
        assertTrue(sp.getSharedPreferenceBoolean("promo"))
        assertEquals(-1, sp.getSharedPreferenceInt("other"))
        sp.deleteSharedPreference("count")
        assertEquals(-1, sp.getSharedPreferenceInt("count"))
        sp.clearSharedPreference()
        assertTrue(file.all.isEmpty())
    }

    @Test fun `the default preferences are a file of their own`() {
        sp.setDefaultSharedPreference("bahasa", "id")
        assertEquals("id", sp.getDefaultSharedPreference("bahasa"))
        // Without an explicit default, a missing name reads as an empty string.
        assertEquals("", sp.getSharedPreference("bahasa"))
        @Suppress("DEPRECATION")
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).all.keys.contains("bahasa"))
        sp.deleteDefaultSharedPreference("bahasa")
        assertEquals("", sp.getDefaultSharedPreference("bahasa"))
    }

    @Test fun `MCrypt pads to whole blocks, round-trips and reads hex`() {
        val crypt = MCrypt.getInstance()
        assertEquals(16, crypt.encrypt("abc").size)
        // A 16-byte input grows to 32, so a whole extra block is added even when the input fills a
        // block exactly.
        assertEquals(32, crypt.encrypt("0123456789abcdef").size)
        assertEquals("0123456789abcdef", String(crypt.decrypt(MCrypt.bytesToHex(crypt.encrypt("0123456789abcdef")))))
        // Bytes are read unsigned, as two upper-case digits each: -1 is FF, 10 is 0A, -128 is 80.
        assertEquals("FF0A80", MCrypt.bytesToHex(byteArrayOf(-1, 10, -128)))
        // An odd trailing digit is dropped, and fewer than two digits give null.
        assertArrayEquals(byteArrayOf(0x0A), MCrypt.hexToBytes("0AF"))
        assertNull(MCrypt.hexToBytes("A"))
        for (bad in listOf("", "0G")) assertTrue(runCatching { crypt.decrypt(bad) }.isFailure)
        assertTrue(runCatching { crypt.encrypt("") }.isFailure)
    }
}
