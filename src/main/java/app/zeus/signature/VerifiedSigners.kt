package app.zeus.signature

import java.security.cert.X509Certificate

/** Certificate chains of the v2 signers, with the verity root hash when the APK carries one. */
class V2VerifyResult(val certs: Array<Array<X509Certificate>>, val verityRootHash: ByteArray?)

/** The v3 signer's certificate chain and its key-rotation lineage. */
class VerifiedSigner(val certs: Array<X509Certificate>, val por: VerifiedProofOfRotation?)

/** Past signing certificates, oldest first, with each one's flags. */
class VerifiedProofOfRotation(val certs: List<X509Certificate>, val flags: List<Int>)
