package app.zeus.signature

import android.content.pm.Signature
import java.util.jar.JarEntry
import java.util.jar.JarFile

/** Reads an APK's JAR (v1) signers; every entry outside META-INF must be signed by the same signers. */
object JarSignatureVerifier {
    fun verify(path: String?): SigningDetails {
        try {
            // A null or unreadable path fails in JarFile and is wrapped below.
            JarFile(path).use { jar ->
                val manifest = jar.getJarEntry("AndroidManifest.xml")
                    ?: throw SignatureVerifyException("No AndroidManifest.xml in $path")
                val signers = signersOf(jar, manifest)
                // An unsigned manifest fails here, before any other entry is read.
                if (signers.isEmpty()) throw SignatureVerifyException("No certificates in $path")
                for (entry in jar.entries()) {
                    if (entry.isDirectory || entry.name.startsWith("META-INF/")) continue
                    // Compared as sets, so order is ignored; an unsigned entry gives an empty set
                    // and fails.
                    if (signersOf(jar, entry).toSet() != signers.toSet()) {
                        throw SignatureVerifyException("${entry.name} has other signers than the manifest in $path")
                    }
                }
                return SigningDetails(signers.toTypedArray())
            }
        } catch (e: SignatureVerifyException) {
            // Rethrown unchanged so its message isn't wrapped a second time below.
            throw e
        } catch (e: Exception) {
            throw SignatureVerifyException("Failed to verify JAR signature of $path", e)
        }
    }

    // An entry's signers are known once it has been read to the end: the leaf certificate of each.
    private fun signersOf(jar: JarFile, entry: JarEntry): List<Signature> {
        jar.getInputStream(entry).use { it.readBytes() }
        return entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }
    }
}
