package com.taldemex.cabinet

/**
 * started is nullable: null is a third state, separate from false.
 */
private data class LaunchAttempt(
  val started: Boolean?
)
