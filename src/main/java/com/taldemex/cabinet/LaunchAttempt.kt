/*
 * Holds one nullable started flag, giving three states: true, false or null.
 */
package com.taldemex.cabinet

internal data class LaunchAttempt(
  val started: Boolean?
)
