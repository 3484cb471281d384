/*
 * Wraps a parsed X509Certificate so that getEncoded returns the byte array given at construction,
 * while every other method forwards to the wrapped certificate. The encoding of the wrapped
 * certificate itself is never returned. Because Certificate.equals and hashCode are built on
 * getEncoded and are not overridden here, equality and hashing also go by these bytes.
 */
package app.zeus.signature

import java.math.BigInteger
import java.security.Principal
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.util.Date

/** A certificate that gives back the exact bytes it was decoded from; all else comes from [cert]. */
class VerbatimX509Certificate(private val cert: X509Certificate, private val bytes: ByteArray) : X509Certificate() {
    /**
     * Returns the same array on each call rather than a copy, so changes a caller makes to it show
     * in later calls. Nothing compares it with cert.
     */
    override fun getEncoded(): ByteArray = bytes
    /**
     * Validity, signature checks and the public key all come from cert, so their results depend
     * only on the parsed content and never on bytes.
     */
    override fun checkValidity() = cert.checkValidity()
    override fun checkValidity(date: Date?) = cert.checkValidity(date)
    override fun getVersion(): Int = cert.version
    override fun getSerialNumber(): BigInteger = cert.serialNumber
    @Suppress("DEPRECATION") override fun getIssuerDN(): Principal = cert.issuerDN
    @Suppress("DEPRECATION") override fun getSubjectDN(): Principal = cert.subjectDN
    override fun getNotBefore(): Date = cert.notBefore
    override fun getNotAfter(): Date = cert.notAfter
    override fun getTBSCertificate(): ByteArray = cert.tbsCertificate
    override fun getSignature(): ByteArray = cert.signature
    override fun getSigAlgName(): String = cert.sigAlgName
    override fun getSigAlgOID(): String = cert.sigAlgOID
    override fun getSigAlgParams(): ByteArray? = cert.sigAlgParams
    override fun getIssuerUniqueID(): BooleanArray? = cert.issuerUniqueID
    override fun getSubjectUniqueID(): BooleanArray? = cert.subjectUniqueID
    override fun getKeyUsage(): BooleanArray? = cert.keyUsage
    override fun getBasicConstraints(): Int = cert.basicConstraints
    override fun verify(key: PublicKey?) = cert.verify(key)
    override fun verify(key: PublicKey?, sigProvider: String?) = cert.verify(key, sigProvider)
    /**
     * Shows cert's text form, so a printout gives no view of bytes.
     */
    override fun toString(): String = cert.toString()
    override fun getPublicKey(): PublicKey = cert.publicKey
    override fun hasUnsupportedCriticalExtension(): Boolean = cert.hasUnsupportedCriticalExtension()
    override fun getCriticalExtensionOIDs(): MutableSet<String>? = cert.criticalExtensionOIDs
    override fun getNonCriticalExtensionOIDs(): MutableSet<String>? = cert.nonCriticalExtensionOIDs
    override fun getExtensionValue(oid: String?): ByteArray? = cert.getExtensionValue(oid)
}
