package com.taldemex.cabinet

// Default content type for the role list: every item maps to null.
object BluetoothRoleNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so null and non-null items are treated alike.
     */
    override fun invoke(item: Any?): Any? = null
}
