/*
 * Static checks for form input: phone and password, mobile number format, URL, file path, email,
 * JSON, and the width of the first character. Only isEmpty accepts null. Every other check takes a
 * non-null String and returns false for an empty one before testing further. The Pattern.matches
 * calls need the whole text to match, not just part of it.
 */
package com.evnovio.kutil

import android.util.Patterns

import java.io.File
import java.util.regex.Pattern

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 文本校验
 */
class TextUtils {

    companion object {
        /**
         * 匹配规则：13x、15x（154除外）、180、185-189 开头的11位手机号
         */
        private val REGEX_MOBILE = "^((13[0-9])|(15[^4,\\D])|(18[05-9]))\\d{8}$"

        /**
         * 检查手机号非空、密码为6位
         * @return true：所有数据检验成功
         */
        fun checkPhoneAndPsw(phone: String, password: String): Boolean {
            // Inside this class, TextUtils resolves to this companion, not android.text.TextUtils,
            // which is not imported.
            if (TextUtils.isEmpty(phone)) {
                return false
            }
            // Only the length is checked, so any six characters, including spaces, pass.
            return if (password.length != 6) {
                false
            } else true
        }

        /**
         * 校验11位手机号
         * @return true：校验成功
         */
        fun isMobile(text: String): Boolean {
            if (isEmpty(text)) {
                return false
            }
            return Pattern.matches(REGEX_MOBILE, text)
        }

        /**
         * 返回是否为空
         */
        fun isEmpty(cs: String?): Boolean {
            return cs == null || cs.length == 0
        }

        /**
         * 校验密码有效性
         */
        fun isValidPassword(pwd: String): Boolean {
            // Accepts 6 to 12 characters inclusive, with no check on which characters.
            return if (isEmpty(pwd)) {
                false
            } else pwd.length > 5 && pwd.length < 13
        }

        /**
         * 是否为url
         */
        fun isUrl(text: String): Boolean {
            if (isEmpty(text)) {
                return false
            }
            // The platform WEB_URL pattern is applied to the whole text, so a URL with surrounding
            // words fails.
            return Pattern.matches(Patterns.WEB_URL.pattern(), text)
        }

        /**
         * 是否为文件路径
         */
        fun isFilePath(text: String): Boolean {
            // Only a leading separator is tested, so "/a/b" passes and "a/b" fails, whether or not
            // the path exists.
            return if (TextUtils.isEmpty(text)) {
                false
            } else text.startsWith(File.separator)
        }

        /**
         * 是否为 Email 地址
         */
        fun isEmail(text: String): Boolean {
            if (isEmpty(text)) {
                return false
            }
            return Pattern.matches(Patterns.EMAIL_ADDRESS.pattern(), text)
        }

        /**
         * 判断是否为json格式
         */
        fun isJson(text: String): Boolean {
            if (isEmpty(text)) {
                return false
            }
            try {
                // An object is tried first, then an array, so "[1]" passes on the second attempt
                // while "123" fails both.
                JSONObject(text)
            } catch (ex: JSONException) {
                try {
                    JSONArray(text)
                } catch (ex1: JSONException) {
                    return false
                }

            }
            return true
        }


        /**
         * 返回文本首字符的字节长度（中文按2计）
         */
        fun getByteLength(value: String): Int {
            var valueLength: Int
            if (value.length > 0) {
                val chinese = "[\u0391-\uFFE5]"
                val s = value.substring(0, 1)
                if (s.matches(chinese.toRegex()))
                    valueLength = 2
                else
                    valueLength = 1
            } else {
                valueLength = 0
            }
            return valueLength
        }

    }
}
