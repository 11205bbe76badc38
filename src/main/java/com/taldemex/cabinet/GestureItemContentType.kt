package com.taldemex.cabinet

class GestureItemContentType(
    private val contentType: (DrawingGesture) -> Any?,
    private val gestures: List<DrawingGesture>
) : (Int) -> Any? {
    /**
     * A null from contentType passes through; index must be within gestures.
     */
    override fun invoke(index: Int): Any? {
        return contentType(gestures[index])
    }
}
