/*
 * Checks the kutil text validators, Int byte conversions and the byte-length TextWatcher, running
 * under Robolectric through AppTest. Validator tests pin both accepted and rejected inputs at
 * their boundaries. Watcher tests type or set text on real EditText instances and read back what
 * the watcher left.
 */
package com.evnovio.kutil

import android.widget.EditText
import com.example.feng.ktcurtainscontroller.AppTest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** TextUtils, NumberExtensions, TextLengthWatcher. */
class KutilChecksTest : AppTest() {

    @Test
    fun textChecksAcceptAndReject() {
        assertTrue(TextUtils.isMobile("13812345678"))
        assertTrue(TextUtils.isValidPassword("abc123"))
        assertTrue(TextUtils.checkPhoneAndPsw("13812345678", "123456"))
        assertTrue(TextUtils.isEmail("user@example.com"))
        assertFalse(TextUtils.isEmail("user@"))
        assertTrue(TextUtils.isUrl("https://example.com/a?b=1"))
        assertFalse(TextUtils.isUrl("see example.com"))
        assertTrue(TextUtils.isFilePath("/sdcard/a.txt"))
        assertFalse(TextUtils.isFilePath("sdcard/a.txt"))
        assertTrue(TextUtils.isJson("{\"a\":1}"))
        // The result depends on character order: "中a" gives 2 here, while "a中" gives 1 and empty
        // gives 0 further down.
        assertEquals(2, TextUtils.getByteLength("中a"))
    }

    @Test
    fun mobilePrefixesLengthAndPasswordBounds() {
        // Mobile prefixes 155, 180, 185 and 189 must pass.
        for (ok in listOf("15512345678", "18012345678", "18512345678", "18912345678")) {
            assertTrue(ok, TextUtils.isMobile(ok))
        }
        // Rejected: prefixes 154, 181 and 147, a comma in place of a digit, 10 and 12 digits, and
        // empty.
        for (bad in listOf("15412345678", "18112345678", "18,12345678", "14712345678", "1381234567", "138123456789", "")) {
            assertFalse(bad, TextUtils.isMobile(bad))
        }
        // Password length bounds: 5 and 13 characters fail, 12 passes, and 6 passed above.
        assertFalse(TextUtils.isValidPassword("12345"))
        assertTrue(TextUtils.isValidPassword("123456789012"))
        assertFalse(TextUtils.isValidPassword("1234567890123"))
        assertFalse(TextUtils.isValidPassword(""))
        // checkPhoneAndPsw rejects a 7-character password even though that is inside the 6 to 12
        // range above, and it rejects an empty phone.
        assertFalse(TextUtils.checkPhoneAndPsw("13812345678", "1234567"))
        assertFalse(TextUtils.checkPhoneAndPsw("", "123456"))
    }

    @Test
    fun jsonObjectArrayOrNeitherAndFirstCharLength() {
        assertTrue(TextUtils.isJson("[1,2]"))
        // Only object and array text counts: a bare word, a number, a truncated object and empty
        // all fail.
        for (bad in listOf("abc", "42", "{\"a\":", "")) assertFalse(bad, TextUtils.isJson(bad))
        assertEquals(1, TextUtils.getByteLength("a中"))
        assertEquals(0, TextUtils.getByteLength(""))
    }

    @Test
    fun numbersBigEndianAndUnsigned() {
        // toBytes is big-endian, with the most significant byte first, and toInt reverses it, so
        // -2 round-trips.
        assertArrayEquals(byteArrayOf(0, 0, 0, 1), 1.toBytes())
        assertArrayEquals(byteArrayOf(0x12, 0x34, 0x56, 0x78), 0x12345678.toBytes())
        assertEquals(-2, (-2).toBytes().toInt())
        // The Int's 32 bits are read as unsigned: -1 becomes 2^32 - 1 = 4294967295.
        assertEquals(4294967295L, (-1).unsignedLong)
        assertEquals(5L, 5.unsignedLong)
    }

    /**
     * Each call attaches a new TextLengthWatcher that caps the field at max bytes in the given
     * encoding.
     */
    private fun limited(max: Int, encoding: String = "UTF-8") =
        EditText(app).also { it.addTextChangedListener(TextLengthWatcher(max, it, encoding)) }

    @Test
    fun watcherCutsTypedTextToByteLimit() {
        val et = limited(4)
        et.append("abc")
        assertEquals("abc", et.text.toString())
        // "abc" plus "de" is 5 bytes against a limit of 4, so "abcd" remains and the cursor sits
        // at its end.
        et.append("de")
        assertEquals("abcd", et.text.toString())
        assertEquals(4, et.selectionEnd)
        val digits = limited(4)
        digits.setText("12345")
        assertEquals("1234", digits.text.toString())
        val spaced = limited(6)
        "hello world".forEach { spaced.append(it.toString()) }
        assertEquals("hello ", spaced.text.toString())
    }

    @Test
    fun watcherDropsHalfCutCharacterKeepsWholeOne() {
        val et = limited(4)
        et.setText("ab中")   // 5 bytes: the cut lands inside 中
        assertEquals("ab", et.text.toString())
        et.setText("a中b")   // the cut lands right after 中
        assertEquals("a中", et.text.toString())
        et.setText("中")     // 3 bytes: under the limit, untouched
        assertEquals("中", et.text.toString())
        val gbk = limited(4, "GBK")
        gbk.setText("中文字") // 2 bytes each in GBK
        // 2 + 2 bytes fill the limit of 4, leaving no room for the third character.
        assertEquals("中文", gbk.text.toString())
    }
}
