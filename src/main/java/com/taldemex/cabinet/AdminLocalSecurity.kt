/*
 * Keeps an admin PIN as a salted SHA-256 hash, a biometric flag and two timestamps in private
 * shared preferences, and decides when the screen should lock. setPin writes a fresh salt and hash
 * together and counts as an unlock. verifyPin re-hashes the input with the stored salt and
 * refreshes both timestamps only on a match. touch moves only last_activity, which shouldLock
 * compares with SecurityTimeoutMs. resetLocalSecurity clears the PIN and the biometric flag but
 * leaves the timestamps in place.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale

class AdminLocalSecurity(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("native_admin_hub_security", Context.MODE_PRIVATE)

    /**
     * True when a PIN hash is stored or biometrics are on, so biometrics alone count as
     * configured.
     */
    val configured: Boolean
        get() = !prefs.getString("pin_hash", null).isNullOrBlank() || biometricEnabled

    var biometricEnabled: Boolean
        get() = prefs.getBoolean("biometric_enabled", false)
        set(value) {
            prefs.edit().putBoolean("biometric_enabled", value).apply()
        }

    val hasPin: Boolean
        get() = !prefs.getString("pin_hash", null).isNullOrBlank()

    fun setPin(pin: String) {
        // The regex must match the whole string, so only exactly six ASCII digits pass. Anything
        // else throws before any preference is written.
        require(pin.matches(Regex("\\d{6}"))) { "PIN должен быть из 6 цифр" }
        val salt = randomSalt()
        // commit writes synchronously, so salt and hash are stored together before this returns;
        // the other writers use apply.
        prefs.edit()
            .putString("pin_salt", salt)
            .putString("pin_hash", pinHash(pin, salt))
            .putLong("last_unlock", System.currentTimeMillis())
            .putLong("last_activity", System.currentTimeMillis())
            .commit()
    }

    /** Stores a new PIN with the biometric choice and counts the moment as an unlock. */
    fun savePin(pin: String, biometric: Boolean) {
        setPin(pin)
        biometricEnabled = biometric
    }

    fun verifyPin(pin: String): Boolean {
        val salt = prefs.getString("pin_salt", null) ?: return false
        val expected = prefs.getString("pin_hash", null) ?: return false
        // Both sides are hex strings. A wrong PIN returns false and leaves the timestamps
        // untouched.
        val ok = pinHash(pin, salt) == expected
        if (ok) markUnlocked()
        return ok
    }

    fun markUnlocked() {
        val now = System.currentTimeMillis()
        prefs.edit().putLong("last_unlock", now).putLong("last_activity", now).apply()
    }

    fun touch() {
        prefs.edit().putLong("last_activity", System.currentTimeMillis()).apply()
    }

    // Locks after three minutes without activity.
    fun shouldLock(): Boolean {
        val lastActivity = prefs.getLong("last_activity", 0L)
        // A zero or missing last_activity never locks. A store with no PIN and biometrics off
        // never locks either.
        return configured && lastActivity > 0L && System.currentTimeMillis() - lastActivity >= SecurityTimeoutMs
    }

    fun resetLocalSecurity() {
        prefs.edit().remove("pin_salt").remove("pin_hash").putBoolean("biometric_enabled", false).apply()
    }

    private fun randomSalt(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        // The 16 random bytes become 32 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(Locale.US, it) }
    }

    private fun pinHash(pin: String, salt: String): String {
        // The hash input is "salt:pin", which yields 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest("$salt:$pin".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(Locale.US, it) }
    }
}
