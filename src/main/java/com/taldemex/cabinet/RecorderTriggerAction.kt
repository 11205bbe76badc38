/*
 * No-argument action that forwards only the RemoteKey from its captured text-key pair to
 * onTriggerKey.
 */
package com.taldemex.cabinet

internal class RecorderTriggerAction(
    private val onTriggerKey: (RemoteKey) -> Unit,
    private val item: Pair<String, RemoteKey>,
) : () -> Unit {
    override fun invoke() {
        onTriggerKey(item.second)
    }
}
