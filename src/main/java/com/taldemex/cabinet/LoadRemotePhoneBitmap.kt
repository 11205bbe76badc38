package com.taldemex.cabinet

import android.graphics.Bitmap

/**
 * A null result means no bitmap was obtained for the url.
 */
private suspend fun loadRemotePhoneBitmap(url: String): Bitmap? = loadBitmap(url)
