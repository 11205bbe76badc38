/*
 * Stores a PIN as the Base64 SHA-256 digest of a random salt followed by the PIN's UTF-8 bytes, in
 * private shared preferences, and checks candidates against it. customConfigured() decides which
 * path matches() takes: it needs a salt that decodes to at least 8 bytes and a non-blank hash.
 * change() and clear() both call matches() on the supplied PIN first, so while no custom PIN is
 * stored they accept the default PIN.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Keeps the PIN as a salted SHA-256 hash in private shared preferences. Until a custom PIN is
 * stored, matches() compares against the default PIN of the setting AppSettings.defPin.
 */
internal object DefAuthPinStore {
    private const val Prefs = "gks_cabinet"
    private const val SaltKey = "def_auth_pin_salt"
    private const val HashKey = "def_auth_pin_hash"
    private val random = SecureRandom()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(Prefs, Context.MODE_PRIVATE)

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private fun unb64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP)

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)

    /**
     * The salt goes in before the PIN, so set() and matches() must hash in this same order or
     * stored hashes stop matching.
     */
    private fun pinHash(pin: String, salt: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").apply {
            update(salt)
            update(pin.toByteArray(Charsets.UTF_8))
        }.digest()
        return b64(digest)
    }

    fun configured(context: Context): Boolean = true

    fun customConfigured(context: Context): Boolean {
        val prefs = prefs(context)
        // A missing or undecodable salt becomes null or an empty array, which counts as not
        // configured.
        val salt = runCatching { unb64(prefs.getString(SaltKey, "").orEmpty()) }.getOrNull()
        return (salt?.size ?: 0) >= 8 && prefs.getString(HashKey, "").orEmpty().isNotBlank()
    }

    fun matches(context: Context, pin: String): Boolean {
        // Candidates under 4 characters are rejected on both paths, including the default PIN
        // comparison.
        if (pin.length < 4) return false
        val prefs = prefs(context)
        if (!customConfigured(context)) return pin == AppSettings.defPin
        return runCatching {
            pinHash(pin, unb64(prefs.getString(SaltKey, "").orEmpty())) == prefs.getString(HashKey, "")
        }.getOrDefault(false)
    }

    fun set(context: Context, pin: String): Boolean {
        // Only 4 to 8 digit characters pass. For example "1234" is stored, while "123" or "12a4"
        // returns false without writing anything.
        if (pin.length !in 4..8 || !pin.all(Char::isDigit)) return false
        // A fresh salt on each call means setting the same PIN twice stores two different hashes.
        val salt = randomBytes(16)
        prefs(context).edit()
            .putString(SaltKey, b64(salt))
            .putString(HashKey, pinHash(pin, salt))
            .apply()
        return true
    }

    fun change(context: Context, oldPin: String, newPin: String): Boolean {
        if (!matches(context, oldPin)) return false
        return set(context, newPin)
    }

    fun clear(context: Context, pin: String): Boolean {
        if (!matches(context, pin)) return false
        // Removing both keys makes customConfigured() false, so later matches() calls fall back to
        // the default PIN.
        prefs(context).edit().remove(SaltKey).remove(HashKey).apply()
        return true
    }
}
