/*
 * Exposes status and reply to WebView JavaScript, passing each payload string to its Kotlin
 * callback on the main thread.
 */
package com.taldemex.cabinet

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class LocalWebLlmBridge(
  private val statusHandler: (String) -> Unit,
  private val replyHandler: (String) -> Unit
) {
  /**
   * JavascriptInterface methods are not called on the main thread, so both methods post here
   * before running the callbacks.
   */
  private val main = Handler(Looper.getMainLooper())

  @JavascriptInterface
  fun status(payload: String) {
    main.post { statusHandler(payload) }
  }

  @JavascriptInterface
  fun reply(payload: String) {
    main.post { replyHandler(payload) }
  }
}
