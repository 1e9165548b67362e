/*
 * Keeps an EditText's text within maxLen bytes in the given encoding by cutting it back whenever
 * an edit makes it longer. Each onTextChanged call re-encodes the whole field, not the changed
 * range. When the text is too long it copies the first maxLen bytes and decodes them back. It
 * drops a trailing replacement character left by a split multi-byte character, writes the result
 * into the field and puts the cursor back as near as the shorter text allows. The watcher must be
 * added to the same EditText it was built with, because it reads and rewrites that field, not the
 * sequence passed in.
 */
package com.evnovio.kutil

import android.text.Editable
import android.text.Selection
import android.text.TextWatcher
import android.widget.EditText

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.regex.Pattern

/**
 * 按指定编码的字节数限制输入长度的监听器
 */
class TextLengthWatcher(val maxLen: Int,val editText:EditText,var encoding:String) : TextWatcher {

    override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {

        try {
            val editable = editText.text
            val str = editText.text.toString()
            // The cursor end is taken before the text is replaced so it can be restored
            // afterwards.
            var selEndIndex = Selection.getSelectionEnd(editable)
            val bytesStr = str.toByteArray(charset(encoding))
            if (bytesStr.size <= maxLen) {
                return
            } else {
                val newStr = editable.toString()
                val bytesNewStr = newStr.toByteArray(charset(encoding))
                // Only reached when the encoding is longer than maxLen, so copying maxLen bytes
                // from index 0 stays inside the array.
                val sbs = subBytes(bytesNewStr, 0, maxLen)
                val ls = bytesToString(sbs)
                // With UTF-8 and maxLen 4, "ab中" is 5 bytes. The first 4 bytes end partway through
                // 中, which decodes as the replacement character U+FFFD and is dropped, leaving "ab".
                val lsLast = ls!![ls.length - 1].toString()
                if (lsLast != "\uFFFD") {
                    val newStr2 = ls
                    // setText runs this method again; for UTF-8 the truncated text re-encodes to
                    // at most maxLen bytes, so that nested pass returns early.
                    editText.setText(newStr2)
                    // The new text is shorter than before, so the saved cursor position is clamped
                    // to its length.
                    if (selEndIndex > editText.text.length)
                        selEndIndex = editText.text.length
                    Selection.setSelection(editText.text, selEndIndex)

                } else {
                    // 截断处的末尾字符可能不完整，去掉
                    val newStr2 = ls.substring(0, ls.length - 1)
                    editText.setText(newStr2)
                    if (selEndIndex > editText.text.length)
                        selEndIndex = editText.text.length
                    Selection.setSelection(editText.text, selEndIndex)

                }
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    override fun beforeTextChanged(sequence: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(editable: Editable) {

    }

    /**
     * Copies count bytes starting at begin; count must not exceed src.size minus begin, or
     * arraycopy throws.
     */
    private fun subBytes(src: ByteArray, begin: Int, count: Int): ByteArray {
        val bs = ByteArray(count)
        System.arraycopy(src, begin, bs, 0, count)
        return bs
    }

    companion object {
        /**
         * 判断是否包含中文
         */
        fun isContainChinese(str: String): Boolean {
            // find succeeds on a single matching character anywhere, so "abc中" returns true.
            val p = Pattern.compile("[\u4E00-\u9FA5]")
            val m = p.matcher(str)
            return m.find()
        }

        /**
         * 判断是否包含英文字母
         */
        fun isContainLetters(str: String): Boolean {
            // Only ASCII letters count, and the first one found returns at once.
            for (c in 'A'..'Z') {
                if (str.contains(c.toString())) {
                    return true
                }
            }
            for (c in 'a'..'z') {
                if (str.contains(c.toString())) {
                    return true
                }
            }
            return false
        }
    }

    /**
     * The String constructor replaces malformed or cut-off byte sequences with U+FFFD instead of
     * failing, which the trailing-character check in onTextChanged relies on.
     */
    private fun bytesToString(data: ByteArray): String? {
        return try {
            String(data, Charset.forName(encoding))
        } catch (e: UnsupportedEncodingException) {
            null
        }

    }
}
