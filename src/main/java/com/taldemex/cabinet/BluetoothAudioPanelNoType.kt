/*
 * Content-type function that returns null for every item it is given.
 */
package com.taldemex.cabinet

internal object BluetoothAudioPanelNoType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
