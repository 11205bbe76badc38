/*
 * Exposes a method that page JavaScript can call to open a support form through the callback,
 * passing the form key after normalizeHomeAdFormKey.
 */
package com.taldemex.cabinet

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class HomeAdJsBridge(
    private val onOpenSupportForm: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun openForm(formKey: String) {
        // Bridge methods run on a background thread, so the callback is posted to the main looper.
        mainHandler.post {
            onOpenSupportForm(normalizeHomeAdFormKey(formKey))
        }
    }
}
