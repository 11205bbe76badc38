/*
 * Builds DER-encoded ASN.1 values as byte arrays. Every public builder passes its content through
 * tag(), which prepends one tag byte and a definite length, so structures are composed by nesting
 * calls from the inside out. name() shows this by building a Name that holds a single commonName
 * attribute.
 */
package com.taldemex.cabinet

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object Der {
    fun sequence(vararg parts: ByteArray) = tag(0x30, concat(*parts))
    fun set(vararg parts: ByteArray) = tag(0x31, concat(*parts))
    /**
     * Context-specific constructed tags start at 0xA0, so index 0 gives 0xA0.
     */
    fun explicit(index: Int, value: ByteArray) = tag(0xA0 + index, value)
    fun nullValue() = byteArrayOf(0x05, 0x00)
    fun utf8(value: String) = tag(0x0C, value.toByteArray(Charsets.UTF_8))
    /**
     * The leading 0x00 declares zero unused bits in the last byte.
     */
    fun bitString(value: ByteArray) = tag(0x03, byteArrayOf(0x00) + value)
    /**
     * BigInteger.toByteArray gives minimal two's-complement bytes, so a positive value with its
     * top bit set gets a leading zero, for example 128 encodes as 02 02 00 80.
     */
    fun integer(value: BigInteger) = tag(0x02, value.toByteArray())

    fun oid(value: String): ByteArray {
        val parts = value.split('.').map { it.toLong() }
        require(parts.size >= 2)
        val out = ByteArrayOutputStream()
        // The first two arcs share one byte, so "2.5" becomes 85.
        out.write((parts[0] * 40 + parts[1]).toInt())
        parts.drop(2).forEach { item ->
            var number = item
            // Later arcs are written base-128 with the high bit set on every byte but the last.
            // For example 840 yields 0x48, then 0x86, and reversed it is 0x86 0x48.
            val bytes = mutableListOf((number and 0x7F).toInt())
            number = number ushr 7
            while (number > 0) {
                bytes += ((number and 0x7F).toInt() or 0x80)
                number = number ushr 7
            }
            bytes.asReversed().forEach(out::write)
        }
        return tag(0x06, out.toByteArray())
    }

    fun utcTime(date: Date): ByteArray {
        // A two-digit year is formatted in UTC, as the trailing Z requires.
        val formatter = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return tag(0x17, formatter.format(date).toByteArray(Charsets.US_ASCII))
    }

    fun name(commonName: String) = sequence(set(sequence(oid("2.5.4.3"), utf8(commonName))))

    private fun tag(tag: Int, value: ByteArray): ByteArray = byteArrayOf(tag.toByte()) + length(value.size) + value

    private fun length(size: Int): ByteArray {
        // Below 128 the short form is one byte. Otherwise the long form is 0x80 ORed with the byte
        // count, then the big-endian length with sign-padding zeros stripped, for example 200
        // becomes 0x81 0xC8.
        if (size < 128) return byteArrayOf(size.toByte())
        val raw = BigInteger.valueOf(size.toLong()).toByteArray().let { bytes ->
            val items = ArrayList<Byte>()
            var leadingDone = false
            bytes.forEach { value ->
                if (leadingDone || value != 0.toByte()) {
                    leadingDone = true
                    items.add(value)
                }
            }
            items.toByteArray()
        }
        return byteArrayOf((0x80 or raw.size).toByte()) + raw
    }

    private fun concat(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        parts.forEach(out::write)
        return out.toByteArray()
    }
}
