/*
 * Passes the URL to loadBitmap and returns its bitmap, or null, unchanged.
 */
package com.taldemex.cabinet

import android.graphics.Bitmap

internal suspend fun loadRemotePhoneBitmap(url: String): Bitmap? = loadBitmap(url)
