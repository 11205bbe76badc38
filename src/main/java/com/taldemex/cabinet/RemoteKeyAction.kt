/*
 * Names the three ways a remote key can be sent.
 */
package com.taldemex.cabinet

enum class RemoteKeyAction {
    Down,
    Up,
    Press,
}
