/*
 * Pairs each RSA signature option with its JCA algorithm name and OID.
 */
package com.taldemex.cabinet

internal enum class CertificateSignature(val jcaName: String, val oid: String) {
    Sha256("SHA256withRSA", "1.2.840.113549.1.1.11"),
    Sha1("SHA1withRSA", "1.2.840.113549.1.1.5");

    companion object {
        /**
         * Matches the constant name, such as "Sha1", not the JCA name; a null or unknown name
         * gives Sha256.
         */
        fun fromName(name: String?): CertificateSignature =
            entries.firstOrNull { it.name == name } ?: Sha256
    }
}
