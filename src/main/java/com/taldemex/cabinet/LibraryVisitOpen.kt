/*
 * A no-argument action that passes its visit's url to onOpen when invoked.
 */
package com.taldemex.cabinet

internal class LibraryVisitOpen(
   private val onOpen: (String) -> Unit,
   private val visit: GksBrowserVisit
) : () -> Unit {
  override fun invoke() {
    onOpen(visit.url)
  }
}
