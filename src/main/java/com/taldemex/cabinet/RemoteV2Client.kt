/*
 * Suspend operations for a remote device: PIN pairing, single keys with an action, titled key
 * sequences, text, app launch and connection checks, each returning a RemoteResult.
 */
package com.taldemex.cabinet

interface RemoteV2Client {
    suspend fun pair(device: RemoteDevice, pin: String): RemoteResult
    suspend fun sendKey(device: RemoteDevice, key: RemoteKey, action: RemoteKeyAction): RemoteResult
    suspend fun sendKeySequence(device: RemoteDevice, title: String, steps: List<RemoteKeyStep>): RemoteResult
    suspend fun sendText(device: RemoteDevice, text: String): RemoteResult
    suspend fun launchApp(device: RemoteDevice, app: QuickApp): RemoteResult
    suspend fun checkConnection(device: RemoteDevice): RemoteResult
}
