package com.taldemex.cabinet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("unused")
@Composable
private fun AdminProtectionSheetTitle() {
    Text("Настройки защиты", fontWeight = FontWeight.ExtraBold)
}

/**
 * The RowScope receiver means this can only be called inside a Row's content lambda.
 */
@Composable
internal fun RowScope.AdminProtectionSheetConfirm() {
    Text("Закрыть")
}
