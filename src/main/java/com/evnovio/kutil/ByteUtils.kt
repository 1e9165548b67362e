package com.evnovio.kutil

/**
 * 字节数组的拼接、拆分与显示
 */
object ByteUtils {

    fun sysByteMerge(byteArrays: Array<ByteArray>): ByteArray {
        var merged = ByteArray(0)
        for (bytes in byteArrays) merged += bytes
        return merged
    }

    fun sysByteMerge(first: ByteArray, second: ByteArray): ByteArray = first + second

    /**
     * Splits data at each occurrence of the tag (hex, e.g. "9a") and drops the tags. Bytes before
     * the first tag are dropped; a tag at the very end leaves an empty last piece.
     */
    fun separateTempByteArray(hexTag: String, data: ByteArray): ArrayList<ByteArray> {
        val tag = hexTag.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val pieces = ArrayList<ByteArray>()
        var start = -1
        var i = 0
        while (i <= data.size - tag.size) {
            if (data.copyOfRange(i, i + tag.size).contentEquals(tag)) {
                if (start >= 0) pieces.add(data.copyOfRange(start, i))
                i += tag.size
                start = i
            } else {
                i++
            }
        }
        if (start >= 0) pieces.add(data.copyOfRange(start, data.size))
        return pieces
    }

    fun formatHexStringList(data: ByteArray): List<String> = data.map { String.format("%02x", it) }

    /**
     * Element i of the list becomes bit i of the byte.
     */
    fun boolean8BitToByte(bits: List<Boolean>): Byte {
        var result = 0
        for (i in 0 until minOf(bits.size, 8)) if (bits[i]) result = result or (1 shl i)
        return result.toByte()
    }
}
