package com.taldemex.cabinet

import androidx.compose.runtime.Composable

/**
 * The root MainActivity shows: one brand's app, chosen by the brand setting (AppSettings.brand).
 * The brand keys are the ones NativeAppAnalytics.appTitle names, plus "cabinet".
 */
@Composable
fun App() {
    when (AppSettings.brand) {
        "clientsvpn" -> NativeVpnAdminApp()
        "mobicombphones" -> MobicombPhonesApp()
        "rumobileadmin" -> RuMobileAdminApp()
        "mobicombupdate" -> MobicombUpdateApp()
        "clientsusers" -> NativeClientsUsersApp()
        "clientsiptv" -> NativeIptvAdminApp()
        "cabinet" -> CabinetApp()
        "mygks" -> if (isMyGksSecurityBrand()) MyGksSecurityActivityLayer { CabinetApp() } else CabinetApp()
        "clientsservices" -> NativeClientsServicesApp()
        else -> NativeAdminHubApp()
    }
}
