/*
 * Builds the byte payloads sent to the TV over the Remote v2 channel, each as ProtoWire fields
 * grouped under one numbered top-level field, and picks the feature value both sides use.
 * RemoteSession answers the TV's configure, set-active and ping frames with these builders. Key,
 * app-link and text payloads take their values from the caller.
 */
package com.taldemex.cabinet

internal object RemoteProto {
    /**
     * Mask applied to the TV's supported features; it clears only the sign bit of the Int.
     */
    private const val DesiredFeatures = 0x7fffffff
    /**
     * Used whenever masking leaves no feature bits, and as RemoteSession's starting value.
     */
    const val FallbackActiveFeatures = 615

    /**
     * Reply to the TV's field 1: the agreed features in field 1, plus a fixed client description
     * in field 2.
     */
    fun configure(active: Int): ByteArray = ProtoWire.message(
        ProtoWire.message(
            1,
            ProtoWire.message(
                ProtoWire.varint(1, active),
                ProtoWire.message(
                    2,
                    ProtoWire.message(
                        ProtoWire.varint(3, 1),
                        ProtoWire.string(4, "1"),
                        ProtoWire.string(5, "atvremote"),
                        ProtoWire.string(6, "1.0.0"),
                    ),
                ),
            ),
        ),
    )

    fun setActive(active: Int): ByteArray = ProtoWire.message(ProtoWire.message(2, ProtoWire.varint(1, active)))

    fun pingResponse(value: Int): ByteArray = ProtoWire.message(ProtoWire.message(9, ProtoWire.varint(1, value)))

    /**
     * Key code and direction go unchanged into fields 1 and 2 under top-level field 10.
     */
    fun keyInject(keyCode: Int, direction: Int): ByteArray = ProtoWire.message(
        ProtoWire.message(
            10,
            ProtoWire.message(
                ProtoWire.varint(1, keyCode),
                ProtoWire.varint(2, direction),
            ),
        ),
    )

    fun appLink(link: String): ByteArray = ProtoWire.message(ProtoWire.message(90, ProtoWire.string(1, link)))

    fun text(text: String, imeCounter: Int, fieldCounter: Int): ByteArray {
        // Cursor start and end are both length minus one: for "abc" both are 2, and empty text
        // gives 0 rather than -1.
        val queryPayload = ProtoWire.message(
            ProtoWire.varint(1, 1),
            ProtoWire.message(
                2,
                ProtoWire.message(
                    ProtoWire.varint(1, (text.length - 1).coerceAtLeast(0)),
                    ProtoWire.varint(2, (text.length - 1).coerceAtLeast(0)),
                    ProtoWire.string(3, text),
                ),
            ),
        )
        // The counters are echoed as given; RemoteSession stores the TV's latest values in
        // imeCounter and imeFieldCounter.
        val imePayload = ProtoWire.message(
            ProtoWire.varint(1, imeCounter),
            ProtoWire.varint(2, fieldCounter),
            ProtoWire.message(3, queryPayload),
        )
        return ProtoWire.message(ProtoWire.message(21, imePayload))
    }

    /**
     * Example: supported 0 gives 615; supported -1 masks to 0x7fffffff, which is used as is.
     */
    fun negotiateFeatures(supported: Int): Int {
        val filtered = supported and DesiredFeatures
        return if (filtered != 0) filtered else FallbackActiveFeatures
    }
}
