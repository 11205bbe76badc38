/*
 * Enumerates four input modes, each carrying a title and a description string, so the modes can be
 * listed and explained without further lookup.
 */
package com.taldemex.cabinet

enum class NavigationMode(val title: String, val description: String) {
    Dpad("Крестовина", "Большой D-pad, OK и системные кнопки"),
    Touchpad("Тачпад", "Свайпы превращаются в команды вверх, вниз, влево и вправо"),
    Senior("Крупный режим", "Меньше кнопок, выше контраст и защита от случайных касаний"),
    Media("Медиа", "Play/Pause, перемотка, каналы и громкость на первом экране")
}
