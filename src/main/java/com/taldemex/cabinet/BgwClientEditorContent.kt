/*
 * Holds every value and change callback of the client editor in one object, and invoking it passes
 * them unchanged to BgwClientEditor. Most text and flag values come with their own on-change
 * callback, but banUntil and muteUntil have none. Lifting a ban or mute goes through callbacks
 * that take a JSONObject.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Composable content of the client editor, holding every value it shows and every callback it fires. */
class BgwClientEditorContent(
  private val client: JSONObject?,
  private val displayName: String,
  private val onDisplayName: (String) -> Unit,
  private val companyName: String,
  private val onCompanyName: (String) -> Unit,
  private val verified: Boolean,
  private val onVerified: (Boolean) -> Unit,
  private val moderator: Boolean,
  private val onModerator: (Boolean) -> Unit,
  private val links: Boolean,
  private val onLinks: (Boolean) -> Unit,
  private val banUntil: String,
  private val muteUntil: String,
  private val statusLabel: String,
  private val onStatusLabel: (String) -> Unit,
  private val trust: String,
  private val onTrust: (String) -> Unit,
  private val postLimit: String,
  private val onPostLimit: (String) -> Unit,
  private val textLimit: String,
  private val onTextLimit: (String) -> Unit,
  private val onSave: () -> Unit,
  private val onReset: () -> Unit,
  private val onLiftBan: (JSONObject) -> Unit,
  private val onLiftMute: (JSONObject) -> Unit,
) {

  @Composable
  operator fun invoke() {
    // The arguments are positional, so their order must match BgwClientEditor's parameters;
    // swapping two of the same type, such as two Strings, would still compile but put values in
    // the wrong fields.
    BgwClientEditor(
      client,
      displayName,
      onDisplayName,
      companyName,
      onCompanyName,
      verified,
      onVerified,
      moderator,
      onModerator,
      links,
      onLinks,
      banUntil,
      muteUntil,
      statusLabel,
      onStatusLabel,
      trust,
      onTrust,
      postLimit,
      onPostLimit,
      textLimit,
      onTextLimit,
      onSave,
      onReset,
      onLiftBan,
      onLiftMute,
    )
  }
}
