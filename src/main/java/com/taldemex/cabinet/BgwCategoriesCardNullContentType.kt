package com.taldemex.cabinet

/** Returns null for every item of the categories list. */
object BgwCategoriesCardNullContentType : (Any?) -> Any? {
  /**
   * Every item gets the same null result, so this never tells items apart.
   */
  override fun invoke(item: Any?): Any? {
    return null  }
}
