/*
 * Converts Int values to and from big-endian four-byte arrays, or widens them to an unsigned
 * value.
 */
package com.evnovio.kutil

import java.nio.ByteBuffer

fun Int.toBytes(): ByteArray = ByteBuffer.allocate(Int.SIZE_BYTES).putInt(this).array()

/**
 * Reads only the first four bytes, so a shorter array throws BufferUnderflowException.
 */
fun ByteArray.toInt(): Int = ByteBuffer.wrap(this).getInt()

/**
 * Masking keeps the low 32 bits, so -1 becomes 4294967295.
 */
val Int.unsignedLong: Long
    get() = toLong() and 0xffffffffL
