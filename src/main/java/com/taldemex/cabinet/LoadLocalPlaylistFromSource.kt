/*
 * Loads a playlist from a web address by delegating to loadLocalPlaylist with source type "url".
 * It forwards every state holder unchanged and asks for the opening message. Being suspend, it
 * must be called from a coroutine.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadLocalPlaylistFromSource(
    source: String,
    context: Context,
    localIptvPrefs: SharedPreferences,
    onMessage: (String) -> Unit,
    localPlaylistLoading: MutableState<Boolean>,
    localPlaylistSource: MutableState<String>,
    localPlaylistLabel: MutableState<String>,
    localPlaylistCategories: MutableState<List<JSONObject>>,
    localPlaylistUrl: MutableState<String>,
    useLocalPlaylist: MutableState<Boolean>,
    localPlaylistStatus: MutableState<String>,
) {
    loadLocalPlaylist(
        context = context,
        localIptvPrefs = localIptvPrefs,
        onMessage = onMessage,
        localPlaylistLoading = localPlaylistLoading,
        localPlaylistSource = localPlaylistSource,
        localPlaylistLabel = localPlaylistLabel,
        localPlaylistCategories = localPlaylistCategories,
        localPlaylistUrl = localPlaylistUrl,
        useLocalPlaylist = useLocalPlaylist,
        localPlaylistStatus = localPlaylistStatus,
        sourceType = "url",
        value = source,
        label = Uri.parse(normalizeUrl(source)).host.orEmpty(),
        showOpeningMessage = true
    )
}
