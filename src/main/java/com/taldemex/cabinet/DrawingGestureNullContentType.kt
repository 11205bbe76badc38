package com.taldemex.cabinet

// Default content type: no type for any gesture item.
object DrawingGestureNullContentType : (DrawingGesture) -> Nothing? {
    /**
     * Nothing? admits only null, so every gesture maps to null.
     */
    override fun invoke(item: DrawingGesture): Nothing? {
        return null
    }
}
