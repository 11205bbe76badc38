/*
 * Draws one row of a lazy list of Bluetooth devices, taking the device from items by index. A row
 * counts as selected when its address equals the address of current, and that choice sets the fill
 * colour, the border colour and the trailing mark. Tapping the row runs a
 * BluetoothAudioPanelAssignDevice built from the other constructor values, which this class only
 * passes on and never reads. The LazyItemScope argument is not used.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class BluetoothAudioPanelDeviceRow(
    private val items: List<BluetoothRemoteDevice>,
    private val current: BluetoothRemoteDevice?,
    private val devices: List<BluetoothRemoteDevice?>,
    private val selectedSlot: Int,
    private val onSaveDevices: (List<BluetoothRemoteDevice?>) -> Unit,
    private val onMessage: (String) -> Unit,
    private val tvSlotNames: List<String>,
    private val tvSlots: List<RemoteDevice>,
    private val targetTvSlot: MutableIntState
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val device = items[index]
        // Matches on address rather than on the whole object, and a null current leaves every row
        // unselected.
        val isSelected = current?.address == device.address
        val shape = RoundedCornerShape(13.dp)

        // The handler is rebuilt only when one of these keys changes, and targetTvSlot is keyed by
        // its state holder, so a change to its value alone keeps the existing handler.
        val onClick = remember(
            devices,
            selectedSlot,
            device,
            onSaveDevices,
            onMessage,
            tvSlotNames,
            tvSlots,
            targetTvSlot
        ) {
            BluetoothAudioPanelAssignDevice(
                devices,
                onSaveDevices,
                onMessage,
                selectedSlot,
                device,
                targetTvSlot,
                tvSlotNames,
                tvSlots
            )
        }
        // Order matters here: clip comes before background so the fill is rounded, and padding
        // comes last so the whole padded area is coloured and clickable.
        val modifier = Modifier
             .fillMaxWidth()
             .clip(shape)
             .background(if (isSelected) Color(0xFF0A2A45) else RemotePanelRaised)
             .border(1.dp, if (isSelected) RemoteBlue else RemoteLine, shape)
             .clickable(onClick = onClick)
             .padding(horizontal = 10.dp, vertical = 8.dp)
        Row(
             modifier = modifier,
             verticalAlignment = Alignment.CenterVertically
         ) {
            // A weight of 1f lets the text column take the width left after the trailing mark, so
            // long names are cut short instead of pushing the mark out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                     device.name,
                     color = RemoteText,
                     fontSize = 13.sp,
                     fontWeight = FontWeight.Black,
                     overflow = TextOverflow.Ellipsis,
                     maxLines = 1
                 )
                Text(
                     device.address,
                     color = RemoteSoft,
                     fontSize = 9.sp
                 )
            }
            // Shows a check mark for the selected device and a chevron for all others.
            Text(
                 text = if (isSelected) "✓" else "›",
                 color = if (isSelected) RemoteGreen else RemoteSoft,
                 fontSize = 17.sp,
                 fontWeight = FontWeight.Black
             )
        }
    }
}
