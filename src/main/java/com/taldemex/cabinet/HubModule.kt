/*
 * Lists the hub's modules in a fixed order, each with a key, a display title and a short label.
 */
package com.taldemex.cabinet

/**
 * Every key is lowercase and distinct, and so is every short label, so either can pick out one
 * entry; reordering entries changes ordinal and values() order.
 */
internal enum class HubModule(
    val key: String,
    val title: String,
    val short: String,
) {
    Portal("portal", "Портал управления", "ADM"),
    AppAd("appad", "Реклама /1/appad", "AD"),
    Clients("clients", "Клиенты", "CL"),
    Domains("domains", "Домены", "DM"),
    Workshop("workshop", "Мастерская", "GKS"),
    RodnoeTv("rodnoe_tv", "Родное TV", "RT"),
    Iptv("iptv", "IPTV", "TV"),
    Players("players", "Плееры", "PL"),
    Vpn("vpn", "VPN", "VPN"),
    /**
     * Unlike most titles, this one is in English.
     */
    Traffic("traffic", "Traffic / VPN limits", "TR"),
    Internet("internet", "Интернет и ТВ", "Wi"),
    Services("services", "Услуги и заявки", "SVC"),
    Users("users", "Клиенты и пользователи", "USR"),
    BgwPanel("bgw_panel", "IK / BAGAGWA", "IK"),
    Wsm("wsm", "WSM", "WSM"),
    DomainWan("domain_wan", "Домены / WAN", "WAN"),
    Site("site", "Сайт", "WEB"),
    Security("security", "Безопасность", "SEC"),
    Servers("servers", "Серверы", "SRV"),
    Output("output", "Вывод", "OUT"),
    Analytics("analytics", "Статистика", "ST"),
    Test("test", "Тест", "T"),
    RuMobile("rumobile", "RU Mobile Admin", "RU"),
}
