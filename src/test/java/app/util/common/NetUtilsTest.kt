/*
 * Unit-tests the general helpers in NetUtils, one group per test. The groups are AES output by app
 * version, host and IP validation, weighted IP ordering, thread and stack dumps, request dumps and
 * crash files, and file and zip utilities. They also include log zipping by hour range, network
 * type, URL building, centred bounds, protobuf tag loops, small predicates, error reporting to a
 * center component, IPv4 and hex parsing, reflection type helpers and the StdID client. decrypt
 * reverses the ciphertext with the JDK cipher, so output is checked by its plaintext rather than
 * its exact bytes.
 */
package app.util.common

import android.content.*
import android.content.pm.*
import android.graphics.Rect
import android.net.*
import android.os.*
import android.util.Base64
import app.cloudconfig.core.util.SysProperty
import app.cloudconfig.update.UpdateStateCallback
import app.httpdns.core.ExceptionHandler
import app.platform.log.LogOptions
import app.platform.log.env.LogContext
import app.platform.log.upload.ZipCallback
import com.heytap.common.Logger
import com.heytap.nearx.taphttp.core.HeyCenter
import com.squareup.wire.ProtoReader
import okhttp3.httpdns.IpInfo
import okio.Buffer
import okio.ByteString.Companion.decodeHex
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.*
import java.util.zip.*
import javax.crypto.Cipher
import javax.crypto.spec.*
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NetUtilsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    private val key16 = "0123456789abcdef"

    /**
     * Without an IV it uses AES/ECB with PKCS5 padding; with one it uses AES/GCM with a 128-bit
     * tag. The key string's bytes are the AES key, and the hex text is the ciphertext.
     */
    private fun decrypt(key: String, hex: String, iv: ByteArray? = null) = String(Cipher.getInstance(if (iv == null) "AES/ECB/PKCS5Padding" else "AES/GCM/NoPadding")
        .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), iv?.let { GCMParameterSpec(128, it) }) }.doFinal(hex.decodeHex().toByteArray()))

    @Test fun aesEncryptsWithEcbForOldVersions() {
        // hexify writes two upper-case digits per byte, so 0x1f gives 1F and 0xa0 gives A0.
        assertEquals("1FA0", NetUtils.hexify(byteArrayOf(0x1f, 0xa0.toByte())))
        // At the default version code, the output decrypts with plain ECB under the raw key bytes.
        assertEquals("hello", decrypt(key16, NetUtils.aesEncrypt(ctx, key16, "hello")!!))
    }

    @Test fun aesGcmBranchesAndFailureLog() {
        // Raising the package's versionCode to 40100 makes aesEncrypt take the GCM path.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).versionCode = 40100
        val key = "MDEyMzQ1Njc4OWFi" // 16 key bytes; Base64 gives the 12-byte IV
        assertEquals("hi", decrypt(key, NetUtils.aesEncrypt(ctx, key, "hi")!!, "0123456789ab".toByteArray()))
        val key2 = Base64.encodeToString(key16.toByteArray(), Base64.NO_WRAP)
        // aesGcmEncrypt takes the Base64 text: the decoded bytes, key16, are the key, and the
        // Base64 text's own bytes are the IV.
        assertEquals("x", decrypt(key16, NetUtils.aesGcmEncrypt(key2, "x"), key2.toByteArray()))
        // A 5-byte key is not a valid AES key length, so the call returns null and logs "AES
        // encrypt fail" under AESEncoder instead of throwing.
        assertNull(NetUtils.aesEncrypt(ctx, "short", "x"))
        assertTrue(ShadowLog.getLogsForTag("AESEncoder").any { it.msg.startsWith("AES encrypt fail") })
    }

    @Test fun validatesHostsAndIps() {
        assertTrue(NetUtils.isValidHost("api.example-1.com") && NetUtils.isValidHost("10.0.0.1"))
        assertFalse(NetUtils.isValidHost("bad_host!") || NetUtils.isValidIp(null))
        // Accepted forms include compressed IPv6, an IPv4-mapped address and six groups followed
        // by an IPv4 tail.
        for (ip in listOf("255.255.255.255", "::", "::1", "fe80::1:2", "1:2:3:4:5:6:7:8", "1::", "::ffff:10.1.2.3", "1:2:3:4:5:6:1.2.3.4"))
            assertTrue(ip, NetUtils.isValidIp(ip))
        // Rejected: an octet over 255, too few octets, a leading zero, nine groups, two "::", a
        // five-digit group, too many groups before an IPv4 tail, and a plain name.
        for (ip in listOf("256.1.1.1", "1.2.3", "01.2.3.4", "1:2:3:4:5:6:7:8:9", "1::2::3", "12345::", "1:2:3:4:5:6:7::1.2.3.4", "host"))
            assertFalse(ip, NetUtils.isValidIp(ip))
    }

    @Test fun sortsIpsByWeight() {
        // Builds IpInfos 10.0.0.<index> with the given static weights.
        fun ips(vararg w: Int) = w.mapIndexed { i, it -> IpInfo("h", 1, 60, "", "10.0.0.$i", weight = it) }.toMutableList()
        // With every static and dynamic weight at zero, the input order is kept.
        assertEquals(listOf("10.0.0.0", "10.0.0.1", "10.0.0.2"), NetUtils.sortIpsByWeight(ips(0, 0, 0)) { 0 }.map { it.ip })
        assertEquals("10.0.0.2", NetUtils.sortIpsByWeight(ips(0, 0, 1000)) { 0 }.first().ip)
        // the dynamic weight counts too, and the result is a permutation
        val sorted = NetUtils.sortIpsByWeight(ips(1, 1, 1)) { if (it == "10.0.0.1") 100_000_000 else 0 }
        assertEquals("10.0.0.1", sorted.first().ip)
        assertEquals(setOf("10.0.0.0", "10.0.0.1", "10.0.0.2"), sorted.map { it.ip }.toSet())
    }

    @Test fun dumpsThreadsAndThrowables() {
        val me = Thread.currentThread().name
        // With null every thread is included, the current one as a "name(" key; with a name, that
        // thread is left out.
        assertTrue(NetUtils.getThreadStacksJson(null).toString().contains("\"$me("))
        assertFalse(NetUtils.getThreadStacksJson(me).toString().contains("\"$me("))
        // The test runs on the thread reported as main, so that trace under mainStackFromTrace
        // contains this class.
        assertTrue(NetUtils.getMainThreadStackJson()!!.getString("mainStackFromTrace").contains("NetUtilsTest"))
        assertTrue(NetUtils.throwableToString(RuntimeException("outer")).contains("outer"))
    }

    @Test fun capsLongTracesAndStopsAtCircularCauses() {
        val a = Exception("a").apply { stackTrace = Array(300) { StackTraceElement("C", "m$it", "F", it) } }
        val b = Exception("b", a)
        a.initCause(b)
        // a has 300 frames, and a and b are each other's cause; the outer error reaches that loop
        // through a StackOverflowError.
        val text = NetUtils.getStackTraceString(RuntimeException(StackOverflowError().apply { initCause(a) }))
        // The text must contain a marker for 44 skipped lines and a CIRCULAR REFERENCE line when
        // the cause chain returns to a.
        assertTrue(text.contains("\t... skip 44 lines") && text.contains("[CIRCULAR REFERENCE:java.lang.Exception: a]"))
    }

    @Test fun savesRequestDumpsAndCrashFiles() {
        // Writes url, body and encrypt flag to r.json in a new folder and returns the path read
        // back below; a missing file reads back as null.
        val path = NetUtils.saveRequestDump(tmp.newFolder("d"), "r.json", "http://h/p", JSONObject().put("k", 1), true)
        val dump = NetUtils.readRequestDump(path)!!
        assertEquals("http://h/p", dump.url)
        assertEquals(1, dump.body!!.getInt("k"))
        assertTrue(dump.encrypt)
        assertNull(NetUtils.readRequestDump(File(tmp.root, "none").path))
        NetUtils.writeCrashHistory(ctx, "java", "boom")
        // The last entry of crash_history ends with the type and the message, separated by spaces
        // and followed by a newline.
        assertTrue(File(NetUtils.getFilesPath(ctx), "crash_history").readText().endsWith(" java boom\n"))
        assertEquals(File(ctx.filesDir, "CrashLogJava"), NetUtils.getCrashLogDir(ctx))
    }

    @Test fun fileUtilities() {
        // ensureDir creates the missing parents a and b and returns the directory.
        val dir = NetUtils.ensureDir(File(tmp.root, "a/b").path)!!
        // copyStream copies exactly the given byte count; if the input has fewer bytes it throws
        // IOException, as checked further down.
        NetUtils.copyStream(ByteArrayInputStream(ByteArray(10)), File(dir, "f").outputStream(), 10)
        File(dir, "c").mkdir(); File(dir, "c/g").writeText("xyz")
        // 10 bytes in f plus 3 in c/g give 13, so the size includes nested folders.
        assertEquals(13, NetUtils.folderSize(File(tmp.root, "a")))
        NetUtils.clearDirectory(dir.path)
        // clearDirectory removes nested files too, but keeps subdirectories such as c.
        assertTrue(File(dir, "c").isDirectory && dir.walk().none { it.isFile })
        NetUtils.deletePath(File(tmp.root, "a").path)
        // Once deletePath has removed a, deleteIfExists on the vanished directory returns false.
        assertFalse(File(tmp.root, "a").exists() || NetUtils.deleteIfExists(dir))
        assertThrows(IOException::class.java) { NetUtils.copyStream(ByteArrayInputStream(ByteArray(3)), ByteArrayOutputStream(), 4) }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertTrue(NetUtils.isExternalStorageMounted())
    }

    @Test fun md5StopsAtItsBlankAlgorithmName() {
        SysProperty.logger = common.log.Logger(common.log.LogLevel.LEVEL_VERBOSE, "cc")
        assertEquals("", NetUtils.md5("abc"))
        assertTrue(ShadowLog.getLogsForTag("cc.Utils").single().msg.contains("NoSuchAlgorithmException"))
    }

    @Test fun zipsLogsOfTheTimeRange() {
        val logs = tmp.newFolder("logs")
        // Hourly files named <prefix>_yyyy_MM_dd_HH.log exist for 09, 10 and 12, plus one file
        // with another prefix that must not be picked.
        for (h in listOf("09", "10", "12")) File(logs, "app_2024_01_02_$h.log").writeText(h)
        File(logs, "other_2024_01_02_10.log").writeText("x")
        val fmt = java.text.SimpleDateFormat("yyyy-MM-dd-HH")
        var result: Pair<Int, Any>? = null
        val cb = object : ZipCallback {
            override fun onSuccess(code: Int, file: File) { result = code to file }
            override fun onError(code: Int, msg: String) { result = code to msg }
        }
        // The range runs from a minute past 10:00 to 11:00, and only the 10 file is zipped, even
        // though the range starts after that file's hour.
        NetUtils.zipLogsBetween(fmt.parse("2024-01-02-10")!!.time + 60000, fmt.parse("2024-01-02-11")!!.time, LogOptions(logs.path, "app"), tmp.root.path, "42", cb)
        val zip = result!!.second as File
        // Code 100 reports success with the zip file, whose name starts with a fixed prefix
        // followed by the id 42.
        assertEquals(100, result!!.first)
        assertTrue(zip.name.startsWith("opluslog_42_"))
        assertEquals(listOf("app_2024_01_02_10.log"), ZipFile(zip).use { z -> z.entries().toList().map { it.name } })
        // When no file of the prefix falls in range, the callback gets error code -101.
        NetUtils.zipLogsBetween(1, 2, LogOptions(logs.path, "none"), tmp.root.path, "42", cb)
        assertEquals(-101, result!!.first)
    }

    @Test fun networkTypeAndDescription() {
        LogContext.appContext = ctx
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // Makes a connected network of the given type the active one.
        fun active(type: Int) = cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
        active(ConnectivityManager.TYPE_WIFI)
        assertEquals("wifi", NetUtils.getNetworkTypeName(ctx))
        assertEquals("wifi", NetUtils.getNetworkDescription())
        assertTrue(NetUtils.isNetworkConnected())
        active(ConnectivityManager.TYPE_MOBILE)
        assertEquals("mobile", NetUtils.getNetworkTypeName(ctx))
        // For mobile, the description ends with the subtype part, here unknown with subtype 0.
        assertTrue(NetUtils.getNetworkDescription().endsWith("_unknown:0"))
        // With no active network, the type name is empty and the description is "disconnected".
        cm.setActiveNetworkInfo(null)
        assertEquals("", NetUtils.getNetworkTypeName(ctx))
        assertEquals("disconnected", NetUtils.getNetworkDescription())
        assertFalse(NetUtils.isNetworkConnected())
    }

    @Test fun buildsUrls() {
        // Keys other than scheme, host and path become form-encoded query parameters: a space
        // becomes + and & becomes %26.
        assertEquals("https://h.com/p?q=a+b%26c", NetUtils.buildUrl(mapOf("scheme" to "https", "host" to "h.com", "path" to "/p", "q" to "a b&c")))
        assertEquals("http://h/p", NetUtils.buildUrl(mapOf("scheme" to "http", "host" to "h", "path" to "/p")))
        // Without a scheme the result is an empty string.
        assertEquals("", NetUtils.buildUrl(mapOf("host" to "h", "path" to "/p")))
    }

    @Test fun centersBounds() {
        val width = ctx.resources.displayMetrics.widthPixels
        // In portrait, a 100 by 20 box is centred horizontally at the top; on a 1080-pixel-wide
        // screen it would span 490 to 590.
        assertEquals(Rect((width - 100) / 2, 0, (width + 100) / 2, 20), NetUtils.getCenteredBounds(ctx, 100, 20))
        RuntimeEnvironment.setQualifiers("+land")
        val height = ctx.resources.displayMetrics.heightPixels
        // In landscape the box turns: it is 20 wide and 100 tall, centred vertically against the
        // left edge.
        assertEquals(Rect(0, (height - 100) / 2, 20, (height + 100) / 2), NetUtils.getCenteredBounds(ctx, 100, 20))
    }

    @Test fun gunzipsAndUnzipsInsideTheTarget() {
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write("data".toByteArray()) } }.toByteArray()
        assertEquals("data", String(NetUtils.unGzip(gz)))
        val zip = tmp.newFile("z.zip")
        // Two entries climb out with "..", one of them into an existing sibling folder out2; there
        // is also a directory entry and a nested file.
        ZipOutputStream(zip.outputStream()).use { for (n in listOf("a.txt", "../evil.txt", "../out2/evil.txt", "sub/", "sub/b.txt")) { it.putNextEntry(ZipEntry(n)); it.write(n.toByteArray()) } }
        val out = tmp.newFolder("out")
        tmp.newFolder("out2")
        // unzip returns true while the climbing entries are not written, and the plain and nested
        // entries land under out.
        assertTrue(NetUtils.unzip(zip, out, null))
        assertEquals("a.txt", File(out, "a.txt").readText())
        assertEquals("sub/b.txt", File(out, "sub/b.txt").readText())
        assertFalse(File(tmp.root, "evil.txt").exists())
        assertFalse(File(tmp.root, "out2/evil.txt").exists())
        val states = mutableListOf<Any>()
        val cb = object : UpdateStateCallback {
            override fun onState(state: Int, data: Any?) { states += state }
            override fun onFailure(e: Throwable) { states += (e is IOException) }
        }
        // A missing archive gives state -7, then onFailure with an IOException, and unzip returns
        // false.
        assertFalse(NetUtils.unzip(File(tmp.root, "missing.zip"), out, cb))
        assertEquals(listOf<Any>(-7, true), states)
    }

    @Test fun loopsOverProtobufTags() {
        val reader = ProtoReader(Buffer().write("089601120268691a00".decodeHex()))
        val tags = mutableListOf<Int>()
        // The block skips each field's value, so the reader moves on to the next tag; the message
        // holds fields 1, 2 and 3.
        NetUtils.forEachTag(reader) { tags += it; reader.skip() }
        assertEquals(listOf(1, 2, 3), tags)
    }

    @Test fun smallPredicatesAndNullHelpers() {
        // 101 passes, while 100 and 200 fail.
        assertTrue(NetUtils.isInRange101To199(101) && !NetUtils.isInRange101To199(200) && !NetUtils.isInRange101To199(100))
        assertTrue(NetUtils.isAtLeast200(200) && !NetUtils.isAtLeast200(199) && NetUtils.hasLastDigitOne(21) && !NetUtils.hasLastDigitOne(12))
        // These SDK checks hold on the SDK level Robolectric runs this test with.
        assertTrue(NetUtils.isAtLeastP() && NetUtils.isSdkAbove23() && NetUtils.isSdkAtLeast21())
        assertEquals(0, NetUtils.intOrZero(null)); assertEquals(7, NetUtils.intOrZero(7))
        assertEquals("", NetUtils.nullToEmpty(null)); assertEquals("a", NetUtils.nullToEmpty("a"))
    }

    @Test fun reportsErrorsToTheHeyCenterComponent() {
        val center = HeyCenter(ctx, Logger())
        val got = mutableListOf<String>()
        NetUtils.reportError(center, "before", Exception())
        center.regComponent(ExceptionHandler::class.java, object : ExceptionHandler {
            override fun onException(msg: String, throwable: Throwable) { got += msg + throwable.message }
        })
        NetUtils.reportError(center, "m", Exception("t"))
        NetUtils.reportError(null, "n", Exception())
        // Only the report made after the handler was registered arrives, as message plus throwable
        // message, "mt"; the earlier report and the one with a null center reach no handler.
        assertEquals(listOf("mt"), got)
    }

    @Test fun ipv4AndHexToBytes() {
        assertArrayEquals(byteArrayOf(10, 1, 2, 3), NetUtils.ipv4ToBytes("10.1.2.3"))
        // With fewer than four parts, the last part fills the remaining bytes: 1.65535 gives 1, 0,
        // 255, 255, and the single number 2130706433 gives the full address 127.0.0.1.
        assertArrayEquals(byteArrayOf(1, 0, -1, -1), NetUtils.ipv4ToBytes("1.65535"))
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), NetUtils.ipv4ToBytes("2130706433"))
        // The result is null for an octet over 255, five parts, a non-number, empty input, and a
        // last part of 65536, which does not fit its two bytes.
        for (bad in listOf("256.1.1.1", "1.2.3.4.5", "1.2.x.4", "", "1.2.65536")) assertNull(bad, NetUtils.ipv4ToBytes(bad))
        // Two digits make one byte in either case: 0a gives 10 and FF gives -1; empty input gives
        // null.
        assertArrayEquals(byteArrayOf(10, -1), NetUtils.hexToBytes("0aFF"))
        assertNull(NetUtils.hexToBytes(""))
    }

    /**
     * Declares one parameter of each generic shape the reflection helpers are tested on: a
     * wildcard argument, a type variable and a generic array.
     */
    @Suppress("unused") private fun <T> sample(a: List<out Number>, b: List<T>, c: Array<List<String>>) {}

    @Test fun reflectionTypeHelpers() {
        val m = javaClass.declaredMethods.first { it.name == "sample" }
        val (a, b, c) = m.genericParameterTypes.toList()
        // The upper bound of out Number is Number, while index 1 is out of range for a
        // one-argument type and throws.
        assertEquals(Number::class.java, NetUtils.getParameterUpperBound(0, a as java.lang.reflect.ParameterizedType))
        assertThrows(IllegalArgumentException::class.java) { NetUtils.getParameterUpperBound(1, a) }
        // The type variable T counts as unresolvable, but the generic array and a plain class do
        // not.
        assertTrue(NetUtils.hasUnresolvableType(b) && !NetUtils.hasUnresolvableType(c) && !NetUtils.hasUnresolvableType(String::class.java))
        assertEquals(arrayOf<List<*>>().javaClass, NetUtils.getRawType(c))
        assertEquals(List::class.java, NetUtils.getRawType(a))
        val e = NetUtils.parameterError(m, 1, "bad %s", "x")
        // The parameter index is shown 1-based, followed by the declaring class's simple name and
        // the method name.
        assertEquals("bad x (parameter #2)\n    for method NetUtilsTest.sample", e.message)
    }

    @Test fun openIdAndStdIdIds() {
        // Without the system package installed, StdID stays off and the ouid is empty.
        NetUtils.initStdId(ctx)
        assertFalse(NetUtils.useStdId || NetUtils.isIdSupported())
        assertEquals("", NetUtils.getOuid(ctx))
        // the device's StdID service is a system app; its client is a stand-in that answers no id
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.oplus.stdid"; versionCode = 1
            applicationInfo = ApplicationInfo().apply { packageName = "com.oplus.stdid"; flags = ApplicationInfo.FLAG_SYSTEM }
        })
        // Once a system-flagged package of that name is installed, initStdId turns StdID on and
        // reports ids as supported.
        NetUtils.initStdId(ctx)
        assertTrue(NetUtils.useStdId && NetUtils.isIdSupported())
        assertFalse(NetUtils.checkStdIdAvailable()) // not on the main thread
        assertEquals("", NetUtils.getDuid(ctx))
        // With StdID on, getDuid returns an empty string and getOuid returns null.
        assertNull(NetUtils.getOuid(ctx))
        var available = false
        // Run on a worker thread, the availability check returns true.
        thread { available = NetUtils.checkStdIdAvailable() }.join()
        assertTrue(available)
    }
}
