/*
 * Device states, each paired with a Russian label for display.
 */
package com.taldemex.cabinet

enum class DeviceStatus(val label: String) { Found("Найдено"), Paired("Связано"), Connected("Подключено"), Offline("Не в сети"), Unsupported("Ограничено") }
