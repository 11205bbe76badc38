/*
 * Keeps this client's RSA key and self-signed certificate for TLS, plus one pinned server
 * certificate per host, all stored Base64-encoded in private SharedPreferences. The client
 * material is created lazily through material(): it comes from the in-memory cache, then from
 * prefs, and is generated and saved only when neither has it. Because keyManager and
 * clientCertificate both read the same material, the certificate returned matches the one
 * presented in the handshake. reset drops the cache and the stored key and certificate, so the
 * next access generates new ones. Server pins are separate and survive reset.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import javax.net.ssl.X509ExtendedKeyManager

internal class RemoteCertificateStore(context: Context) {
    private val prefs = context.getSharedPreferences("kaknehnah_remote_v2_tls", Context.MODE_PRIVATE)
    private val alias = "kaknehnah_remote_v2_client"
    private var cached: CertificateMaterial? = null

    fun keyManager(): X509ExtendedKeyManager = SingleAliasKeyManager(alias, material().keyStore, KeyPassword)

    fun clientCertificate(): X509Certificate = material().certificate

    /** The certificate that the TV at [host] showed when it was paired; null before. */
    fun serverCertificate(host: String): X509Certificate? = runCatching {
        // A missing pin returns null. A stored value that fails to decode or parse is caught by
        // runCatching and also gives null. Lookups match the exact host string.
        val bytes = prefs.getString(ServerCertificatePref + host, null)?.let(::decodeBase64) ?: return null
        CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
    }.getOrNull()

    fun pinServerCertificate(host: String, certificate: X509Certificate) {
        // Replaces any earlier pin for the same host. apply() writes to disk asynchronously, but
        // later reads through prefs see the new value at once.
        prefs.edit().putString(ServerCertificatePref + host, encodeBase64(certificate.encoded)).apply()
    }

    fun reset(signature: CertificateSignature = CertificateSignature.Sha256) {
        // Clearing the cache is needed, otherwise material() would keep returning the old pair
        // until the process restarts.
        cached = null
        prefs.edit()
            .remove(PrivateKeyPref)
            .remove(CertificatePref)
            .putString(SignaturePref, signature.name)
            .apply()
    }

    private fun material(): CertificateMaterial {
        cached?.let { return it }
        // loadMaterial returns null both when entries are absent and when they fail to parse. In
        // either case, new material overwrites both stored entries.
        val loaded = loadMaterial() ?: generateMaterial()
        cached = loaded
        return loaded
    }

    private fun loadMaterial(): CertificateMaterial? = runCatching {
        // Both entries must be present. If either is missing, the load returns null and a new pair
        // is generated.
        val privateBytes = prefs.getString(PrivateKeyPref, null)?.let(::decodeBase64) ?: return null
        val certificateBytes = prefs.getString(CertificatePref, null)?.let(::decodeBase64) ?: return null
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(privateBytes))
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(certificateBytes)) as X509Certificate
        CertificateMaterial(privateKey, certificate, keyStore(privateKey, certificate))
    }.getOrNull()

    private fun generateMaterial(): CertificateMaterial {
        val keyPair = KeyPairGenerator.getInstance("RSA").apply {
            initialize(2048, SecureRandom())
        }.generateKeyPair()
        // The chosen signature is written back below, so prefs record the one actually used.
        val signature = CertificateSignature.fromName(prefs.getString(SignaturePref, null))
        val certificate = SelfSignedCertificate.generate(keyPair, signature)
        prefs.edit()
            .putString(PrivateKeyPref, encodeBase64(keyPair.private.encoded))
            .putString(CertificatePref, encodeBase64(certificate.encoded))
            .putString(SignaturePref, signature.name)
            .apply()
        return CertificateMaterial(keyPair.private, certificate, keyStore(keyPair.private, certificate))
    }

    private fun keyStore(privateKey: PrivateKey, certificate: X509Certificate): KeyStore =
        KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // load(null) initialises an empty key store, which must happen before setKeyEntry.
            load(null)
            // This alias and KeyPassword must match the ones passed to SingleAliasKeyManager in
            // keyManager().
            setKeyEntry(alias, privateKey, KeyPassword, arrayOf<Certificate>(certificate))
        }

    private data class CertificateMaterial(
        val privateKey: PrivateKey,
        val certificate: X509Certificate,
        val keyStore: KeyStore,
    )

    companion object {
        private const val PrivateKeyPref = "private_key_pkcs8"
        private const val CertificatePref = "certificate_x509"
        private const val SignaturePref = "certificate_signature"
        /**
         * Prefix only; each pin's key is this prefix followed by the host string.
         */
        private const val ServerCertificatePref = "server_certificate_"
        private val KeyPassword = CharArray(0)
    }
}
