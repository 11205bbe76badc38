package com.taldemex.cabinet

import androidx.compose.runtime.Composable
import org.json.JSONObject

/** Composable content of the client editor, holding every value it shows and every callback it fires. */
class BgwClientEditorContent(
  private val client: JSONObject?,
  private val nameText: String,
  private val onNameChange: (String) -> Unit,
  private val phoneText: String,
  private val onPhoneChange: (String) -> Unit,
  private val isNameEnabled: Boolean,
  private val onNameEnabledChange: (Boolean) -> Unit,
  private val isPhoneEnabled: Boolean,
  private val onPhoneEnabledChange: (Boolean) -> Unit,
  private val isActive: Boolean,
  private val onActiveChange: (Boolean) -> Unit,
  private val titleText: String,
  private val subtitleText: String,
  private val hintText: String,
  private val onHintChange: (String) -> Unit,
  private val labelText: String,
  private val onLabelChange: (String) -> Unit,
  private val placeholderText: String,
  private val onPlaceholderChange: (String) -> Unit,
  private val errorText: String,
  private val onErrorChange: (String) -> Unit,
  private val onSave: () -> Unit,
  private val onCancel: () -> Unit,
  private val onRemove: (JSONObject) -> Unit,
  private val onClose: (JSONObject) -> Unit,
) {

  @Composable
  operator fun invoke() {
    // Arguments go by position in constructor order. Many neighbours share a type (String,
    // Boolean, callbacks), so a reordering on either side would swap values without a compile
    // error.
    com.taldemex.cabinet.BgwClientEditor(
      client,
      nameText,
      onNameChange,
      phoneText,
      onPhoneChange,
      isNameEnabled,
      onNameEnabledChange,
      isPhoneEnabled,
      onPhoneEnabledChange,
      isActive,
      onActiveChange,
      titleText,
      subtitleText,
      hintText,
      onHintChange,
      labelText,
      onLabelChange,
      placeholderText,
      onPlaceholderChange,
      errorText,
      onErrorChange,
      onSave,
      onCancel,
      onRemove,
      onClose,
    )
  }
}
