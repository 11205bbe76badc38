/*
 * Derives the pairing secret as a SHA-256 digest over both certificates' RSA public key parts and
 * the PIN minus its first two characters, then uses those two characters as a hex check byte.
 */
package com.taldemex.cabinet

import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey

internal object PairingSecret {
    fun create(
        client: X509Certificate,
        server: X509Certificate,
        pin: String
    ): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val clientKey = client.publicKey as RSAPublicKey
        val serverKey = server.publicKey as RSAPublicKey
        // The order of these updates is client modulus, client exponent, server modulus, server
        // exponent, then PIN; changing it changes the secret.
        digest.update(clientKey.modulus.unsignedBytes())
        digest.update(clientKey.publicExponent.unsignedBytes())
        digest.update(serverKey.modulus.unsignedBytes())
        digest.update(serverKey.publicExponent.unsignedBytes())
        digest.update(pin.drop(2).hexBytes())
        val secret = digest.digest()
        // For example, a PIN starting "A1" requires the digest's first byte to be 0xA1 (161); a
        // non-hex prefix makes toInt throw instead.
        require((secret.first().toInt() and 0xff) == pin.take(2).toInt(16)) {
            "код не совпал с сертификатами ТВ"
        }
        return secret
    }
}
