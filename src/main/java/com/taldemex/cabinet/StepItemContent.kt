/*
 * Renders a lazy-list button labelled with the pair's text at the given index, and clicking it
 * passes the whole text-key pair to onAddStep.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class StepItemContent(
    private val items: List<Pair<String, RemoteKey>>,
    private val onAddStep: (Pair<String, RemoteKey>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        RemoteMiniCommand(item.first) { onAddStep(item) }
    }
}
