/*
 * Starts a local playlist load from a picked file by passing every playlist state holder to
 * tvScreenLoadLocalPlaylist, with the source type fixed to "file".
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun loadLocalPlaylistFile(
    uri: Uri,
    context: Context,
    preferences: SharedPreferences,
    onMessage: (String) -> Unit,
    localPlaylistLoading: MutableState<Boolean>,
    localPlaylistSource: MutableState<String>,
    localPlaylistLabel: MutableState<String>,
    localPlaylistCategories: MutableState<List<JSONObject>>,
    localPlaylistUrl: MutableState<String>,
    useLocalPlaylist: MutableState<Boolean>,
    localPlaylistStatus: MutableState<String>
) {
    // The Uri's string form becomes the stored value. Its last path segment becomes the label, or
    // empty text when the Uri has none. auto is always true on this path.
    tvScreenLoadLocalPlaylist(
        context = context,
        preferences = preferences,
        onMessage = onMessage,
        localPlaylistLoading = localPlaylistLoading,
        localPlaylistSource = localPlaylistSource,
        localPlaylistLabel = localPlaylistLabel,
        localPlaylistCategories = localPlaylistCategories,
        localPlaylistUrl = localPlaylistUrl,
        useLocalPlaylist = useLocalPlaylist,
        localPlaylistStatus = localPlaylistStatus,
        sourceType = "file",
        value = uri.toString(),
        label = uri.lastPathSegment.orEmpty(),
        auto = true
    )
}
