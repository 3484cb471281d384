package app.zeus.signature

import android.content.pm.Signature
import app.util.common.NetUtils

/** The signers of an APK, one [Signature] (leaf certificate) each. */
class SigningDetails(val signatures: Array<Signature>)

/** Reads an APK's signers by APK Signature Scheme v3, else v2, else the JAR signature. */
object ApkSignatureSchemeVerifier {
    fun verify(path: String?): SigningDetails {
        try {
            return try {
                SigningDetails(arrayOf(Signature(NetUtils.verifyApkV3(path!!).certs[0].encoded)))
            } catch (e: SignatureNotFoundException) {
                // One Signature per v2 signer, taken from the first certificate of its chain.
                SigningDetails(NetUtils.verifyApkV2(path!!).certs.map { Signature(it[0].encoded) }.toTypedArray())
            }
        } catch (e: SignatureNotFoundException) {
            // With neither a v3 nor a v2 block, fall back to JAR; any other failure, a null path
            // included, becomes SignatureVerifyException.
            return JarSignatureVerifier.verify(path)
        } catch (e: Exception) {
            throw SignatureVerifyException("Failed to collect certificates from $path", e)
        }
    }
}
