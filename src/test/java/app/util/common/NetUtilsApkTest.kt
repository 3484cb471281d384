/*
 * Builds a v2 and v3 signed APK once per test run with keytool and apksig, then runs NetUtils'
 * signing-block readers over it. The readers locate the signing blocks, the EOCD and the central
 * directory, read the v3 signer's digests, verify content digests and catch a one-byte change. The
 * companion signs lazily into a temp directory that all tests share. v3Digests walks the
 * length-prefixed nesting down to the digest list. Signer parsing, full v3 verification and the
 * plugin check are asserted by the exceptions and log line they produce.
 */
package app.util.common

import app.zeus.signature.*
import com.android.apksig.ApkSigner
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.*
import java.nio.file.Files
import java.security.*
import java.security.cert.*
import java.util.zip.*

@RunWith(RobolectricTestRunner::class)
class NetUtilsApkTest {
    companion object {
        /**
         * These are the ids passed to findSignatureBlock to select the v2 block and the v3 block.
         */
        const val V2 = 1896449818
        const val V3 = -262969152
        private val dir = Files.createTempDirectory("apk").toFile().apply { deleteOnExit() }
        private val unsigned = File(dir, "u.apk")

        // A v2 + v3 (with verity) signed APK, signed with a key that keytool makes
        val apk: File by lazy {
            val ks = File(dir, "k.p12")
            // Runs the JDK's keytool to create a PKCS12 store with one 2048-bit RSA key under
            // alias k, valid for 9 days; waitFor blocks until keytool exits, so the file exists
            // before it is loaded.
            ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", ks.path,
                "-storetype", "PKCS12", "-storepass", "secret", "-alias", "k", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Plugin", "-validity", "9").start().waitFor()
            val store = KeyStore.getInstance("PKCS12").apply { ks.inputStream().use { load(it, "secret".toCharArray()) } }
            // The unsigned input holds two entries of 5000 fixed bytes each, so its contents are
            // the same on every run.
            ZipOutputStream(unsigned.outputStream()).use { z ->
                for (n in listOf("AndroidManifest.xml", "classes.dex")) { z.putNextEntry(ZipEntry(n)); z.write(ByteArray(5000) { (it * 7).toByte() }) }
            }
            val signer = ApkSigner.SignerConfig.Builder("CERT", store.getKey("k", "secret".toCharArray()) as PrivateKey,
                listOf(store.getCertificate("k") as X509Certificate)).build()
            File(dir, "s.apk").also {
                // With minimum SDK 24, v1 off, and v3 and verity on, the output carries a v2
                // block, a v3 block and the verity digest checked below.
                ApkSigner.Builder(listOf(signer)).setInputApk(unsigned).setOutputApk(it).setMinSdkVersion(24)
                    .setV1SigningEnabled(false).setV3SigningEnabled(true).setVerityEnabled(true).build().sign()
            }
        }
    }

    // The content digests the v3 signer lists: signers > signer > signed data > digests
    private fun v3Digests(info: SignatureInfo): Map<Int, ByteArray?> {
        // ByteBuffer.duplicate resets the byte order to big-endian, so the original order is set
        // again; the copy also leaves the shared block's position untouched for later reads.
        val block = info.signatureBlock.duplicate().order(info.signatureBlock.order())
        // Each readLengthPrefixed call takes one length-prefixed item from its buffer, so four
        // nested calls reach the first signer's digest list.
        val digests = NetUtils.readLengthPrefixed(NetUtils.readLengthPrefixed(NetUtils.readLengthPrefixed(NetUtils.readLengthPrefixed(block))))
        val map = HashMap<Int, ByteArray?>()
        // Each record is an int algorithm id, mapped through getContentDigestAlgorithm, followed
        // by the length-prefixed digest bytes; the map is keyed by the mapped value.
        while (digests.hasRemaining()) NetUtils.readLengthPrefixed(digests).let { map[NetUtils.getContentDigestAlgorithm(it.int)] = NetUtils.readLengthPrefixedBytes(it) }
        return map
    }

    @Test fun verifiesApkDigestsUpToTheBlankJcaNames() {
        RandomAccessFile(apk, "r").use { raf ->
            val info = NetUtils.findSignatureBlock(raf, V3)
            val digests = v3Digests(info)
            // The signer lists two digests, and they map to keys 1 and 3.
            assertEquals(setOf(1, 3), digests.keys)
            NetUtils.verifyContentDigests(digests, raf, info) // chunked SHA-256 and verity root both match
            assertNotNull(NetUtils.findSignatureBlock(raf, V2))
            // Two levels down gives the first signer record of the v3 block, which is passed
            // straight to parseV3Signer.
            val signer = NetUtils.readLengthPrefixed(NetUtils.readLengthPrefixed(info.signatureBlock.duplicate().order(info.signatureBlock.order())))
            val e = assertThrows(SecurityException::class.java) { NetUtils.parseV3Signer(signer, HashMap(), CertificateFactory.getInstance("X.509")) }
            assertEquals("Failed to verify  signature", e.message)
            val factory = assertThrows(RuntimeException::class.java) { NetUtils.verifyV3Signers(raf, info) }
            assertTrue(factory.cause is CertificateException)
            assertThrows(IllegalArgumentException::class.java) { NetUtils.verifyApkV3(apk.path) }
            // An empty digest map is rejected with SecurityException, instead of passing because
            // there is nothing to check.
            assertThrows(SecurityException::class.java) { NetUtils.verifyContentDigests(emptyMap(), raf, info) }
        }
        assertTrue(NetUtils.compareDigestAlgorithms(0x0103, 0x0104) < 0 && NetUtils.compareDigestAlgorithms(0x0421, 0x0103) > 0)
    }

    @Test fun rejectsTamperedContentsAndUnsignedZips() {
        val copy = apk.copyTo(File(dir, "t.apk"), true)
        RandomAccessFile(copy, "rw").use { raf ->
            raf.seek(100); val b = raf.read(); raf.seek(100); raf.write(b xor 1)
            val info = NetUtils.findSignatureBlock(raf, V3)
            val e = assertThrows(SecurityException::class.java) { NetUtils.verifyContentDigests(v3Digests(info), raf, info) }
            assertEquals("SHA-256 digest of contents did not verify", e.message)
        }
        // A zip with no signing block makes findSignatureBlock throw SignatureNotFoundException.
        RandomAccessFile(unsigned, "r").use { assertThrows(SignatureNotFoundException::class.java) { NetUtils.findSignatureBlock(it, V2) } }
    }

    @Test fun findsEocdAndCentralDirectory() {
        RandomAccessFile(apk, "r").use { raf ->
            val info = NetUtils.findSignatureBlock(raf, V3)
            // findZipEocd, given a 65535-byte search window, returns a pair whose second value
            // equals the EOCD offset in the block info.
            assertEquals(info.eocdOffset, NetUtils.findZipEocd(raf, 65535)!!.second)
            val cd = NetUtils.findCentralDirectory(raf)
            assertEquals(info.centralDirOffset, cd.offset)
            // The central directory ends exactly where the EOCD record starts.
            assertEquals(info.eocdOffset, cd.offset + cd.size)
        }
    }

    @Test fun pluginSignatureCheckStopsAtTheBlankFileMode() {
        // An empty path and the signed APK both return false; the failure on the APK is logged
        // once under the install tag instead of being thrown.
        assertFalse(NetUtils.verifyPluginSignature(""))
        assertFalse(NetUtils.verifyPluginSignature(apk.path))
        assertTrue(ShadowLog.getLogsForTag("Zeus/install").single().msg.startsWith("ApkSignatureVerify verify plugin signature error"))
        // Calling the scheme verifier directly surfaces the failure as a SignatureVerifyException
        // whose cause is an IllegalArgumentException.
        val e = assertThrows(SignatureVerifyException::class.java) { ApkSignatureSchemeVerifier.verify(apk.path) }
        assertTrue(e.cause is IllegalArgumentException)
        // containsAll is true only when every element of the second array occurs in the first.
        assertTrue(NetUtils.containsAll(arrayOf(1, 2, 3), arrayOf(3, 1)) && !NetUtils.containsAll(arrayOf(1, 2), arrayOf(2, 4)))
    }
}
