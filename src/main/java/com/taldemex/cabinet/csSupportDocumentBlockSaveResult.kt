/*
 * Runs a string-producing action and wraps its result or thrown exception in a Result.
 */
package com.taldemex.cabinet

internal suspend fun csSupportDocumentBlockSaveResult(
    action: () -> String
): Result<String> {
    return runCatching { action() }
}
