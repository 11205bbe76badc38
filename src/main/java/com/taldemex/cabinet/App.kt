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
        "clientsvpn" -> roots.vpnAdminRoot()
        "mobicombphones" -> roots.mobicombPhonesRoot()
        "rumobileadmin" -> roots.ruMobileAdminRoot()
        "mobicombupdate" -> roots.mobicombUpdateRoot()
        "clientsusers" -> roots.clientsUsersRoot()
        "clientsiptv" -> roots.iptvAdminRoot()
        "cabinet", "mygks" -> CabinetTheme { roots.lockableCabinetRoot() }
        "clientsservices" -> roots.clientsServicesRoot()
        else -> roots.adminHubRoot()
    }
}
