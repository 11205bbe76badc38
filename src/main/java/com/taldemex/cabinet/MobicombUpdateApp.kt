/*
 * Switches the whole UI between CabinetApp and MobicombPhonesApp with a row of tabs. The mode is
 * kept both in shared preferences and in a Compose state seeded from them. Each tab click writes
 * both, so the choice survives a restart.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// MobicombUpdateApp: one app that is either the cabinet or the RU Mobile store, by the saved mode
// (prefs "mobicomb_update", key "mobicomb_update_mode_v1": "cabinet", the default, or "ru_mobile";
// MainActivity's social sign-in return reads the same key).

internal fun mobicombUpdateMode(context: Context): String =
    context.getSharedPreferences("mobicomb_update", Context.MODE_PRIVATE).getString("mobicomb_update_mode_v1", "cabinet").orEmpty()

/**
 * apply writes asynchronously; the caller updates its in-memory state alongside, so the UI does
 * not wait for the disk.
 */
internal fun setMobicombUpdateMode(context: Context, mode: String) {
    context.getSharedPreferences("mobicomb_update", Context.MODE_PRIVATE).edit().putString("mobicomb_update_mode_v1", mode).apply()
}

@Composable
fun MobicombUpdateApp() {
    val context = LocalContext.current
    // Preferences are read once per composition; after that the mode changes only through the
    // tabs.
    val mode = remember { mutableStateOf(mobicombUpdateMode(context)) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
            listOf("cabinet" to "Кабинет", "ru_mobile" to "RU Mobile").forEach { (key, title) ->
                StoreTab(mode.value == key, { setMobicombUpdateMode(context, key); mode.value = key }) { Text(title) }
            }
        }
        Box(Modifier.weight(1f)) {
            // Any mode other than ru_mobile, including an unknown saved value, shows the cabinet.
            if (mode.value == "ru_mobile") MobicombPhonesApp()
            else CabinetApp()
        }
    }
}
