package com.taldemex.cabinet

/** Maps a list index to the key of the item at that index. */
class BgwCategoriesCardKey(
  private val key: (Any?) -> Any,
  private val items:  List<*>,
) : (Any?) -> Any {
  /**
   * Throws ClassCastException when the index is not an Int.
   */
  override fun invoke(index: Any?): Any {
    return invoke(index as Int)
  }

  operator fun invoke(index: Int): Any {
    // Throws IndexOutOfBoundsException when the index lies outside items.
    return key(items[index])  }
}
