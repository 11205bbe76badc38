/*
 * Holds an integer value together with a following position, both plain Ints, with no checks on
 * either.
 */
package com.taldemex.cabinet

data class Varint(val value: Int, val next: Int)
