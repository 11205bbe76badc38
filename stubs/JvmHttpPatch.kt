// Stand-in for one trait of Android's HTTP stack: Android's HttpURLConnection sends PATCH, which the
// app's API clients use; the JVM's, on which the tests run the app, refuses it ("Invalid HTTP
// method"). allowHttpPatch() makes the JVM's accept PATCH in place of TRACE, which the app never sends.
package com.taldemex.cabinet.stubs

import java.net.HttpURLConnection

fun allowHttpPatch() {
    val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
    val unsafe = unsafeField.get(null) as sun.misc.Unsafe
    val field = HttpURLConnection::class.java.getDeclaredField("methods")
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    val methods = unsafe.getObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field)) as Array<String>
    val trace = methods.indexOf("TRACE")
    if ("PATCH" !in methods && trace >= 0) methods[trace] = "PATCH"
}
