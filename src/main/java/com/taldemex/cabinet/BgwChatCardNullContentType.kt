package com.taldemex.cabinet

/** Returns null for every item of the chat list. */
object BgwChatCardNullContentType : (Any?) -> Any? {
  /**
   * Every item gets the same null result, so this never tells items apart.
   */
  override fun invoke(item: Any?): Any? {
    return null  }
}
