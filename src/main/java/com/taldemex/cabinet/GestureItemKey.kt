package com.taldemex.cabinet

class GestureItemKey(
    private val gestureKey: (DrawingGesture) -> Any,
    private val gestures: List<DrawingGesture>
) : (Int) -> Any {
    /**
     * Index must be within gestures; the key comes from that gesture.
     */
    override fun invoke(index: Int): Any {
        return gestureKey(gestures[index])
    }
}
