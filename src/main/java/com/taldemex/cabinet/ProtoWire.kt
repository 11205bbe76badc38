/*
 * Encodes and decodes a small subset of the protocol-buffers wire format. The field helpers
 * produce tagged varint or length-delimited byte runs that message concatenates. writeFrame and
 * readFrame put a varint length prefix before whole messages on streams, and fields splits a
 * payload back into ProtoField entries. The stream varint reader throws on end of stream or on an
 * overlong value, while the array reader never throws and falls back to zero at the end of the
 * data.
 */
package com.taldemex.cabinet

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

internal object ProtoWire {
    fun message(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Appends every part in argument order, with no separators, so tag, length and value
        // simply run together.
        parts.forEach(out::write)
        return out.toByteArray()
    }

    /**
     * Emits a wire-type 0 tag followed by the value, for example varint(1, 2) gives 0x08 0x02.
     */
    fun varint(number: Int, value: Int): ByteArray = message(tag(number, 0), encodeVarint(value))

    /**
     * Kotlin's toByteArray defaults to UTF-8, so the length prefix counts bytes, not characters.
     */
    fun string(number: Int, value: String): ByteArray = bytes(number, value.toByteArray())

    fun message(number: Int, value: ByteArray): ByteArray = bytes(number, value)

    /**
     * Emits a wire-type 2 tag, the byte count as a varint, then the raw bytes.
     */
    fun bytes(number: Int, value: ByteArray): ByteArray =
        message(tag(number, 2), encodeVarint(value.size), value)

    // Frames are prefixed with their length as a varint.
    fun writeFrame(output: OutputStream, payload: ByteArray) {
        output.write(encodeVarint(payload.size))
        output.write(payload)
        // Flushes after each frame so a buffered output stream does not keep the frame back.
        output.flush()
    }

    fun readFrame(input: InputStream): ByteArray {
        val size = readVarint(input)
        // Caps a frame at 256 KiB; a negative size, from a fifth varint byte reaching the sign
        // bit, is also rejected.
        require(size in 0..262_144) { "некорректная длина ответа $size" }
        return input.readExactly(size)
    }

    // Parses only varint (0) and length-delimited (2) fields; stops at any other wire type.
    fun fields(payload: ByteArray): List<ProtoField> {
        val result = mutableListOf<ProtoField>()
        var index = 0
        while (index < payload.size) {
            val tag = readVarint(payload, index)
            index = tag.next
            // The low three bits are the wire type and the rest is the field number, for example
            // tag 0x12 is field 2, type 2.
            val number = tag.value ushr 3
            val wireType = tag.value and 7
            when (wireType) {
                0 -> {
                    val value = readVarint(payload, index)
                    index = value.next
                    result += ProtoField(number, wireType, int = value.value)
                }
                2 -> {
                    val length = readVarint(payload, index)
                    index = length.next
                    val end = index + length.value
                    // A declared length running past the payload drops the field, and setting
                    // index to end then stops the loop.
                    if (end <= payload.size) result += ProtoField(number, wireType, bytes = payload.copyOfRange(index, end))
                    index = end
                }
                else -> return result
            }
        }
        return result
    }

    /**
     * Field number shifted left by three, with the wire type in the low bits, for example tag(2,
     * 2) is 18.
     */
    private fun tag(number: Int, wire: Int): ByteArray = encodeVarint((number shl 3) or wire)

    private fun encodeVarint(value: Int): ByteArray {
        val output = ByteArrayOutputStream()
        var remaining = value
        // Writes seven bits per byte with the continuation bit set while higher bits remain; 300
        // becomes 0xAC 0x02. A negative value takes five bytes because ushr shifts in zeros.
        while ((remaining and 0x7f.inv()) != 0) {
            output.write((remaining and 0x7f) or 0x80)
            remaining = remaining ushr 7
        }
        output.write(remaining)
        return output.toByteArray()
    }

    private fun readVarint(input: InputStream): Int {
        var value = 0
        // Shifts 0, 7, 14, 21 and 28 allow at most five bytes before the varint counts as
        // malformed.
        for (shift in 0 until 32 step 7) {
            val byte = input.read()
            if (byte < 0) throw EOFException("соединение закрыто")
            value = value or ((byte and 0x7f) shl shift)
            if ((byte and 0x80) == 0) return value
        }
        error("некорректный varint")
    }

    // On truncated or overlong input returns value 0 positioned at the end of the data.
    private fun readVarint(data: ByteArray, start: Int): Varint {
        var value = 0
        var index = start
        for (shift in 0 until 32 step 7) {
            if (index >= data.size) return Varint(0, data.size)
            // Kotlin bytes are signed, but the masks below keep only the low seven bits and the
            // continuation bit.
            val byte = data[index++].toInt()
            value = value or ((byte and 0x7f) shl shift)
            if ((byte and 0x80) == 0) return Varint(value, index)
        }
        // Reached when all five bytes carry the continuation bit.
        return Varint(0, data.size)
    }
}
