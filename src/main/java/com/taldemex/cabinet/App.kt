package com.taldemex.cabinet

import androidx.compose.runtime.Composable

/**
 * The root MainActivity shows: one brand's app, chosen by the brand setting (AppSettings.brand),
 * through the roots of ComposableSingletonsMainActivity. The brand keys are the ones
 * NativeAppAnalytics.appTitle names, plus "cabinet" ("mygks" is the cabinet with its lock layer).
 */
@Composable
fun App() {
    val roots = ComposableSingletonsMainActivity
    when (AppSettings.brand) {
        "clientsvpn" -> roots.`lambda-4`()
        "mobicombphones" -> roots.`lambda-7`()
        "rumobileadmin" -> roots.`lambda-2`()
        "mobicombupdate" -> roots.`lambda-8`()
        "clientsusers" -> roots.`lambda-5`()
        "clientsiptv" -> roots.`lambda-3`()
        "cabinet", "mygks" -> CabinetTheme { roots.`lambda-10`() }
        "clientsservices" -> roots.`lambda-6`()
        else -> roots.`lambda-1`()
    }
}
