package com.taldemex.cabinet

internal class GestureClick(
    private val onDrawingGesture: (DrawingGesture) -> Unit,
    private val gesture: DrawingGesture
) : () -> Unit {
    /**
     * Always passes the gesture fixed at construction, whatever triggered the click.
     */
    override fun invoke() {
        onDrawingGesture(gesture)
    }
}
