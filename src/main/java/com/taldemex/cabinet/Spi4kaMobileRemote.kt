/*
 * Parses the TV player's remote-state JSON into category and channel records, draws one picker row
 * per channel with phrase and drawing actions, and declares the Compose state the phone remote
 * keeps. spi4kaRemoteCategories builds the category list that Spi4kaRemoteState.categories can
 * hold. Each picker row hands its channel back through the onVoice or onGesture callback.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** What the SPI4KA phone remote does with a tapped channel: play it, or bind a phrase or a drawing to it. */
enum class Spi4kaMobileMode(val title: String) {
    Play("Смотреть"),
    Phrase("Фраза"),
    Drawing("Рисунок"),
}

data class Spi4kaRemoteChannel(val id: String, val name: String)

data class Spi4kaRemoteCategory(val title: String, val channels: List<Spi4kaRemoteChannel>)

/** The TV player's channel categories from its remote state ({"categories":[{"title","channels":[{"id","name"}]}]}). */
internal fun spi4kaRemoteCategories(state: JSONObject): List<Spi4kaRemoteCategory> {
    /**
     * A missing or non-array "categories" value gives an empty list instead of an exception.
     */
    val categories = state.optJSONArray("categories") ?: return emptyList()
    /**
     * getJSONObject throws if an entry in the array is not an object.
     */
    return (0 until categories.length()).map { i ->
        val category = categories.getJSONObject(i)
        // With no "channels" array the length falls back to 0. The inner range is then empty, so
        // the channels!! below is never evaluated.
        val channels = category.optJSONArray("channels")
        // optString turns a missing title, id or name into an empty string rather than failing.
        Spi4kaRemoteCategory(
            category.optString("title"),
            (0 until (channels?.length() ?: 0)).map { j -> channels!!.getJSONObject(j).let { Spi4kaRemoteChannel(it.optString("id"), it.optString("name")) } },
        )
    }
}

/** A channel in the picker: its name, with a phrase and a drawing to bind to it. */
@Composable
fun Spi4kaChannelPickerRow(categoryTitle: String, channel: Spi4kaRemoteChannel, onVoice: (Spi4kaRemoteChannel) -> Unit, onGesture: (Spi4kaRemoteChannel) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(RemotePanel).border(1.dp, RemoteLine, RoundedCornerShape(12.dp)).padding(8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight gives the name the leftover width, so a long name is ellipsized while the
        // category title and both action labels stay visible.
        Text(channel.name, modifier = Modifier.weight(1f), color = RemoteText, fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(categoryTitle, color = RemoteSoft, fontSize = 10.sp, maxLines = 1)
        // Each label passes this row's channel to its own callback. The row keeps no mode of its
        // own.
        Text("Фраза", modifier = Modifier.clickable { onVoice(channel) }.padding(4.dp), color = RemoteBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Text("Рисунок", modifier = Modifier.clickable { onGesture(channel) }.padding(4.dp), color = RemoteBlue, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/** The SPI4KA phone remote's state, kept by the hub while it shows other modes. */
internal class Spi4kaRemoteState {
    /**
     * Each field is a separate State. A change is made by assigning a new value, which recomposes
     * the code that reads it.
     */
    val remoteId = mutableStateOf("")
    val categories = mutableStateOf<List<Spi4kaRemoteCategory>>(emptyList())
    val categoryIndex = mutableIntStateOf(0)
    /**
     * Holds category titles, the key Spi4kaCategoryItemContent uses to decide expansion.
     */
    val expandedCategories = mutableStateOf<Set<String>>(emptySet())
    /**
     * Starts in Play.
     */
    val mode = mutableStateOf(Spi4kaMobileMode.Play)
    val phrase = mutableStateOf("")
    val nowPlaying = mutableStateOf("")
}
