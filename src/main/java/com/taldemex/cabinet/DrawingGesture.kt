/*
 * Drawn gesture shapes, each paired with a Russian display title.
 */
package com.taldemex.cabinet

enum class DrawingGesture(val title: String) {
    Up("Рисунок вверх"),
    Down("Рисунок вниз"),
    Left("Рисунок влево"),
    Right("Рисунок вправо"),
    Circle("Рисунок круг")
}
