/*
 * A no-argument action that passes its fixed visit to onDeleteVisit on each call.
 */
package com.taldemex.cabinet

internal class LibraryVisitDelete(
   private val onDeleteVisit: (GksBrowserVisit) -> Unit,
   private val visit: GksBrowserVisit
) : () -> Unit {
  override fun invoke() {
    onDeleteVisit(visit)
  }
}
