package com.taldemex.cabinet

internal class RemoteKeyClick(
    private val onDrawingStep: (RemoteKey) -> Unit,
    private val item: Pair<String, RemoteKey>
) : () -> Unit {
    /**
     * Only the key is forwarded; the pair's string is ignored.
     */
    override fun invoke() {
        onDrawingStep(item.second)
    }
}
