/*
 * Forwards the delete of short link deleteId, authorised by token, to Spi4kaApi.
 */
package com.taldemex.cabinet

internal suspend fun deleteShortLinkRequest(token: String, deleteId: Int) = Spi4kaApi.deleteShortLink(token, deleteId)
