/*
 * Exposes the onUnauthorized callback as a suspend function that only invokes it.
 */
package com.taldemex.cabinet

suspend fun unauthorizedNotice(onUnauthorized: () -> Unit) {
    onUnauthorized()
}
