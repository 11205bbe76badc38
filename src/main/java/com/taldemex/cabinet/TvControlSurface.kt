/*
 * Enumerates the three TV control modes, each carrying its display title.
 */
package com.taldemex.cabinet

enum class TvControlSurface(val title: String) {
    Buttons("Кнопки"),
    Touchpad("Тачпад"),
    Drawing("Рисунок")
}
