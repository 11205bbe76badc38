// Stand-in for one trait of Android's HttpURLConnection on the JVM that runs the app under Robolectric:
// Android's accepts the PATCH method, the JVM's refuses it ("Invalid HTTP method: PATCH"). Here the JVM's
// list of methods takes PATCH in the place of TRACE, which the app never sends.
package com.taldemex.cabinet.stubs

import java.lang.reflect.Field
import java.net.HttpURLConnection

fun allowJvmHttpPatch() {
    Class.forName(HttpURLConnection::class.java.name, true, null)
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    val unsafeClass = Class.forName("sun.misc.Unsafe")
    val unsafe = unsafeClass.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val base = unsafeClass.getMethod("staticFieldBase", Field::class.java).invoke(unsafe, field)
    val offset = unsafeClass.getMethod("staticFieldOffset", Field::class.java).invoke(unsafe, field) as Long
    @Suppress("UNCHECKED_CAST")
    val methods = unsafeClass.getMethod("getObject", Any::class.java, Long::class.javaPrimitiveType).invoke(unsafe, base, offset) as Array<String>
    synchronized(methods) {
        if ("PATCH" !in methods) methods[methods.indexOf("TRACE")] = "PATCH"
    }
}
