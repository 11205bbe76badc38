/*
 * Holds one message's text, flagged as from the assistant or not.
 */
package com.taldemex.cabinet

internal data class LocalAiMessage(
  val assistant: Boolean,
  val text: String
)
