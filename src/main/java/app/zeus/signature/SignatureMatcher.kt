/*
 * Compares two signer arrays as sets after parsing each signature as an X.509 certificate and
 * using that certificate's encoding in its place.
 */
package app.zeus.signature

import android.content.pm.Signature
import app.util.common.NetUtils
import java.io.ByteArrayInputStream
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory

/** Whether two signer sets are the same, compared by their certificates re-encoded. */
object SignatureMatcher {
    @Throws(CertificateException::class)
    fun matches(host: Array<Signature>?, plugin: Array<Signature>?): Boolean {
        // A null on either side never matches, even when both are null.
        if (host == null || plugin == null) return false
        val a = bounce(host)
        val b = bounce(plugin)
        return a.size == b.size && NetUtils.containsAll(a, b) && NetUtils.containsAll(b, a)
    }

    private fun bounce(signatures: Array<Signature>): Array<Signature> {
        // Bytes that do not parse as X.509 make generateCertificate throw CertificateException,
        // which leaves matches unhandled.
        val factory = CertificateFactory.getInstance("X.509")
        return Array(signatures.size) {
            Signature(factory.generateCertificate(ByteArrayInputStream(signatures[it].toByteArray())).encoded)
        }
    }
}
