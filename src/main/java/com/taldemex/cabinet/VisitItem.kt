/*
 * Draws the visit at a list index as a library row showing its title, URL and a history icon. Open
 * and delete actions are passed as callbacks bound to that visit.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class VisitItem(
    private val items: List<GksBrowserVisit>,
    private val onOpen: (GksBrowserVisit) -> Unit,
    private val onDeleteVisit: (GksBrowserVisit) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val visit = items[index]
        GksLibraryRow(
            visit.title,
            visit.url,
            Icons.Rounded.History,
            remember(onOpen, visit) { { onOpen(visit) } },
            remember(onDeleteVisit, visit) { { onDeleteVisit(visit) } },
        )
    }
}
