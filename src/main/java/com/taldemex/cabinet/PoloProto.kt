/*
 * Builds the byte messages of a pairing exchange with ProtoWire: a request with two strings,
 * options, configuration and a secret. Each one is wrapped by outer, which adds a version varint
 * and status 200 and then nests the payload under that message's own field number. Replies, once
 * split by ProtoWire.fields, are checked with ensureOk.
 */
package com.taldemex.cabinet

internal object PoloProto {
    private const val StatusOk = 200

    /**
     * A blank or whitespace-only client name is replaced by the fixed fallback name, so field 2 is
     * never empty.
     */
    fun pairingRequest(clientName: String): ByteArray =
        outer(
            10,
            ProtoWire.message(
                ProtoWire.string(1, "atvremote"),
                ProtoWire.string(2, clientName.takeIf { it.isNotBlank() } ?: "KakNehNah")
            )
        )

    fun options(): ByteArray = outer(
        20,
        ProtoWire.message(
            ProtoWire.message(1, encoding()),
            ProtoWire.varint(3, 1)
        )
    )

    fun configuration(): ByteArray = outer(
        30,
        ProtoWire.message(
            ProtoWire.message(1, encoding()),
            ProtoWire.varint(2, 1)
        )
    )

    fun secret(secret: ByteArray): ByteArray = outer(40, ProtoWire.bytes(1, secret))

    fun ensureOk(fields: List<ProtoField>) {
        // A reply that has no field 2 counts as OK, so only an explicit non-200 status fails the
        // require.
        val status = fields.find { it.number == 2 }?.int ?: StatusOk
        require(status == StatusOk) { "ТВ вернул статус pairing $status" }
    }

    // Wraps a payload into the outer message: protocol version 2, status OK, then the payload under the given field.
    private fun outer(field: Int, payload: ByteArray): ByteArray = ProtoWire.message(
        ProtoWire.varint(1, 2),
        ProtoWire.varint(2, StatusOk),
        ProtoWire.message(field, payload)
    )

    /**
     * Options and configuration share this encoding block and nest it under field 1.
     */
    private fun encoding(): ByteArray = ProtoWire.message(
        ProtoWire.varint(1, 3),
        ProtoWire.varint(2, 6)
    )
}
