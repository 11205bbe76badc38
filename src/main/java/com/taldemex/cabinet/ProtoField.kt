/*
 * Holds one parsed field: int carries varint values, and bytes carries length-delimited contents.
 */
package com.taldemex.cabinet

internal data class ProtoField(val number: Int, val wireType: Int, val int: Int = 0, val bytes: ByteArray = ByteArray(0))
