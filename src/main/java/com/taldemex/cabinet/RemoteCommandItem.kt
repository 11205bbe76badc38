package com.taldemex.cabinet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class RemoteCommandItem(
    private val commands: List<Pair<String, RemoteKey>>,
    private val onKey: (RemoteKey) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = commands[index]
        // The pair's first is the label; a click forwards only second to onKey.
        RemoteMiniCommand(item.first, onClick = { onKey(item.second) })
    }
}
