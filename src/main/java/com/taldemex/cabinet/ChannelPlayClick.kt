/*
 * Click callback that calls onSend with "play_channel", the channel id, "channel" and its name,
 * leaving both optional arguments null.
 */
package com.taldemex.cabinet

internal class ChannelPlayClick(
    private val channel: Spi4kaRemoteChannel,
    private val onSend: (String, String, String, String, String?, List<Spi4kaGesturePoint>?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSend("play_channel", channel.id, "channel", channel.name, null, null)
    }
}
