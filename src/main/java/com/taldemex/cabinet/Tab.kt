/*
 * Lists the app's tabs in declaration order, each pairing a short code with a display label.
 */
package com.taldemex.cabinet

enum class Tab(val short: String, val label: String) {
    Home("HOME", "Главная"),
    Tv("TV", "IPTV"),
    Vpn("VPN", "VPN"),
    Remotes("ПУЛЬТЫ", "Пульты"),
    Def("DEF", "Защита"),
    /**
     * Short codes need not match the enum name: Calc uses KRW.
     */
    Calc("KRW", "Финансы"),
    Services("IK", "I Know Forum"),
    Profile("ME", "Профиль")
}
