package app.util.common

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Shader
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.ArrayMap
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatViewInflater
import androidx.constraintlayout.widget.ConstraintLayout
import app.cloudconfig.core.util.SysProperty
import app.cloudconfig.update.UpdateStateCallback
import app.crash.StackUtils
import app.crash.monitor.network.NetworkType
import app.crash.upload.RequestDump
import app.httpdns.core.ExceptionHandler
import app.httpdns.util.HostPatterns
import app.openid.OpenIdUtils
import app.platform.crypto.VersionChecker
import app.platform.log.LogConfig
import app.platform.log.LogOptions
import app.platform.log.env.LogContext
import app.platform.log.upload.LogFileComparator
import app.platform.log.upload.LogFileFilter
import app.platform.log.upload.ZipCallback
import app.platform.stdid.StdIdClient
import app.platform.stdid.StdIdProvider
import app.zeus.ZeusManager
import app.zeus.activity.IProxyActivity
import app.zeus.activity.PluginOnClickListener
import app.zeus.axml.AxmlParser
import app.zeus.axml.ChunkReader
import app.zeus.net.NetworkState
import app.zeus.process.ProcessUtils
import app.zeus.report.EventReporter
import app.zeus.signature.ApkSignatureSchemeVerifier
import app.zeus.signature.ByteBufferDataSource
import app.zeus.signature.DataSource
import app.zeus.signature.FileDescriptorDataSource
import app.zeus.signature.JarSignatureVerifier
import app.zeus.signature.MultiDigester
import app.zeus.signature.SignatureInfo
import app.zeus.signature.SignatureMatcher
import app.zeus.signature.SignatureNotFoundException
import app.zeus.signature.SignatureVerifyException
import app.zeus.signature.V2VerifyResult
import app.zeus.signature.VerbatimX509Certificate
import app.zeus.signature.VerifiedProofOfRotation
import app.zeus.signature.VerifiedSigner
import app.zeus.signature.VerityBufferFactory
import app.zeus.signature.VerityTreeBuilder
import app.zeus.util.reflect.DoubleReflector
import app.zeus.wrapper.WrapperActivity
import app.zeus.zip.CentralDirectory
import com.bytedance.pangle.Zeus
import com.bytedance.pangle.activity.IPluginActivity
import com.bytedance.pangle.log.ZeusLogger
import com.bytedance.pangle.plugin.PluginManager
import com.bytedance.pangle.provider.ContentProviderManager
import com.bytedance.pangle.transform.ZeusTransformUtils
import com.bytedance.pangle.util.FieldUtils
import com.bytedance.pangle.util.MethodUtils
import com.heytap.nearx.protobuff.wire.ProtoReader
import com.heytap.nearx.taphttp.core.HeyCenter
import com.obvavo.ads.R
import com.obvavo.ads.SelfRenderAdContainer
import ext.openid.helper.LegacyIdClient
import ext.openid.helper.OpenIdClient
import ext.openid.helper.OpenIdHelper
import okhttp3.httpdns.IpInfo
import okio.BufferedSink
import okio.BufferedSource
import okio.ByteString
import okio.GzipSource
import okio.Sink
import okio.Source
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.PrintWriter
import java.io.RandomAccessFile
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.lang.reflect.GenericArrayType
import java.lang.reflect.Method
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.net.URLEncoder
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.DigestException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.IdentityHashMap
import java.util.Objects
import java.util.Random
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object NetUtils {

    /**
     * Host app signatures cached by verifyPluginSignature; held weakly so the array can be
     * reclaimed, in which case (or when empty) they are fetched again from PackageManager on the
     * next check.
     */
    @JvmField
    var cachedSignatures: WeakReference<Array<Signature>>? = null

    @JvmField
    var appContext: Context? = null

    /**
     * When true, logError writes the full stack trace of a throwable instead of only its message.
     */
    @JvmField
    var verboseLog = false

    @JvmField
    var extraInfo: String? = null

    /**
     * Set to true by initStdId once the std-id probe has run; isIdSupported and
     * checkStdIdAvailable log when it is still false.
     */
    @JvmField
    var stdIdChecked = false

    /**
     * Result of the std-id probe in initStdId: the service package is installed, has versionCode
     * of at least 1, and passes OpenIdUtils.isTrustedPackage.
     */
    @JvmField
    var stdIdSupported = false

    /**
     * Chooses which identifier path the getters use; initStdId sets it equal to stdIdSupported,
     * and when false the OpenID helper path is used instead.
     */
    @JvmField
    var useStdId = false

    /**
     * Content digest kinds used as keys in the contentDigests maps; compareDigestAlgorithms ranks
     * them SHA-256 chunked below verity SHA-256 below SHA-512 chunked.
     */
    private const val CONTENT_DIGEST_CHUNKED_SHA256 = 1
    private const val CONTENT_DIGEST_CHUNKED_SHA512 = 2
    private const val CONTENT_DIGEST_VERITY_CHUNKED_SHA256 = 3

    /**
     * Additional-attribute IDs compared with the first int of each attribute record; the last
     * value is what a stripping-protection attribute must not carry in a v2 block.
     */
    private const val PROOF_OF_ROTATION_ATTR_ID = 1000370060
    private const val STRIPPING_PROTECTION_ATTR_ID = -1091571699
    private const val SIGNATURE_SCHEME_V3_ID = 3

    /**
     * Entry IDs that findSignatureBlock matches against each ID/value pair of the APK Signing
     * Block.
     */
    private const val APK_SIGNATURE_SCHEME_V2_BLOCK_ID = 1896449818
    private const val APK_SIGNATURE_SCHEME_V3_BLOCK_ID = -262969152

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xf after the
     * shift drops the sign bits: byte 0xA7 is -89 as an int, shr 4 gives -6, and 0xf keeps 10, so
     * the pair is "A7". Null input yields an empty string.
     */
    fun hexify(bytes: ByteArray?): String {
        if (bytes == null) {
            return ""
        }
        val ret = StringBuffer(bytes.size * 2)
        for (i in bytes.indices) {
            ret.append("0123456789ABCDEF"[bytes[i].toInt() shr 4 and 0xf])
            ret.append("0123456789ABCDEF"[bytes[i].toInt() and 0xf])
        }
        return ret.toString()
    }

    /**
     * Picks the cipher setup by the app's version code: at or above 40100 it uses AES/GCM with an
     * explicit IV, otherwise the provider's default "AES" transformation. Any failure, such as a
     * key of the wrong length, is logged and returns null; success returns uppercase hex of the
     * ciphertext.
     */
    fun aesEncrypt(context: Context, key: String, srcStr: String): String? {
        return if (VersionChecker.getVersionCode(context) >= 40100) {
            try {
                // The IV is the first 12 bytes of the Base64-decoded key string, so the decoded
                // key must be at least 12 bytes or construction throws and the method returns
                // null.
                val parameterSpec: AlgorithmParameterSpec = IvParameterSpec(Base64.decode(key, Base64.DEFAULT), 0, 12)
                // The AES key is the raw bytes of the key string itself, not the decoded form, so
                // the string's byte length must be 16, 24 or 32 for init to succeed.
                val sKey = key.toByteArray()
                val src = srcStr.toByteArray()
                val secretKeySpec = SecretKeySpec(sKey, "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.ENCRYPT_MODE,
                    secretKeySpec,
                    parameterSpec
                )
                hexify(cipher.doFinal(src))
            } catch (e: Throwable) {
                logError("AESEncoder", "AES encrypt fail", e)
                null
            }
        } else try {
            val sKey = key.toByteArray()
            val src = srcStr.toByteArray()
            val secretKeySpec = SecretKeySpec(sKey, "AES")
            // No mode or padding is named here, so the provider's default for "AES" applies and no
            // IV is passed.
            val cipher = Cipher.getInstance("AES")
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec)
            hexify(cipher.doFinal(src))
        } catch (e: Throwable) {
            logError("AESEncoder", "AES encrypt fail", e)
            null
        }
    }

    // The key string serves both as the IV bytes and, Base64-decoded, as the AES key.
    fun aesGcmEncrypt(key: String, content: String): String {
        // The IV length equals the byte length of the key string. Unlike aesEncrypt, nothing is
        // caught here, so decoding or cipher errors reach the caller.
        val iv = IvParameterSpec(key.toByteArray())
        val keyBytes = Base64.decode(key, Base64.NO_WRAP)
        val secretKeySpec = SecretKeySpec(keyBytes, "AES")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, iv)
        val encrypted = cipher.doFinal(content.toByteArray())
        // Output is lowercase hex, two digits per byte; an empty or null result from doFinal maps
        // to an empty string.
        return if (encrypted != null && encrypted.isNotEmpty()) {
            val builder = StringBuilder(encrypted.size * 2)
            for (i in encrypted.indices) {
                builder.append("0123456789abcdef"[encrypted[i].toInt() shr 4 and 0xf])
                builder.append("0123456789abcdef"[encrypted[i].toInt() and 0xf])
            }
            builder.toString()
        } else {
            ""
        }
    }

    /**
     * With a throwable, first writes a debug line of msg plus either the full trace (verboseLog)
     * or only the throwable's message, then an error line. Without a throwable only the error line
     * is written, with the "throwable is null" suffix.
     */
    fun logError(tag: String?, msg: String?, throwable: Throwable?) {
        val suffix: String?
        if (throwable != null) {
            val builder: StringBuilder
            val detail: String?
            if (verboseLog) {
                builder = StringBuilder().append(msg).append("##Throwable##")
                detail = Log.getStackTraceString(throwable)
            } else {
                builder = StringBuilder().append(msg)
                detail = throwable.message
            }
            Log.d(tag, builder.append(detail).toString())
            suffix = null
        } else {
            suffix = "throwable is null"
        }
        // Runs in both cases; suffix is only non-null when no throwable was given.
        Log.e(tag, msg + suffix)
    }

    /**
     * Accepts either a host name matching the host pattern or an IP matching the IP pattern; null
     * fails both checks.
     */
    fun isValidHost(host: String?): Boolean {
        return matchesPattern(host) || isValidIp(host)
    }

    fun isValidIp(ip: String?): Boolean {
        if (ip == null) {
            return false
        }
        return HostPatterns.ipPattern.matcher(ip).matches()
    }

    fun isIpv4(ip: String?): Boolean {
        return ip != null && HostPatterns.ipv4Pattern.matcher(ip).matches()
    }

    fun isIpv6(ip: String?): Boolean {
        return ip != null && HostPatterns.ipv6Pattern.matcher(ip).matches()
    }

    /**
     * Returns a weighted random order in which higher-weight entries tend to come first. Empty
     * input gives a new empty list, and a single entry returns the input as is. Otherwise the
     * given list is reordered in place and the same list is returned.
     */
    fun sortIpsByWeight(ipList: MutableList<IpInfo>, ipWeight: (String) -> Int): List<IpInfo> {
        if (ipList.isEmpty()) {
            return ArrayList()
        }
        if (ipList.size == 1) {
            return ipList
        }
        // Sum of the clamped effective weights, which bounds the random draw for the first
        // position.
        var max = 0
        for (ipInfo in ipList) {
            max += getIpWeight(ipInfo, ipWeight)
        }
        return reorderIps(ipList, 0, max, ipWeight)
    }

    /**
     * Effective weight is the entry's static weight plus the dynamic weight from the callback,
     * clamped at zero: 5 and -8 give 0.
     */
    fun getIpWeight(ipInfo: IpInfo, ipWeight: (String) -> Int): Int {
        val staticWeight: Int = ipInfo.weight
        val dynamicWeight: Int = ipWeight(ipInfo.ip)
        return Math.max(0, staticWeight + dynamicWeight)
    }

    // Weighted random pick for position `start`, then recurse for the remaining positions.
    fun reorderIps(
        ipList: MutableList<IpInfo>,
        start: Int,
        totalWeight: Int,
        ipWeight: (String) -> Int
    ): List<IpInfo> {
        val count: Int = ipList.size
        if (start >= count) {
            return ipList
        }
        // Draws a value in 1..totalWeight; max(1, ...) keeps nextInt valid when the remaining
        // weight is zero or negative.
        val sumWeight = Random().nextInt(Math.max(1, totalWeight)) + 1
        var subWeight = 0
        var i = start
        while (i < count) {
            val ipInfo: IpInfo = ipList[i]
            subWeight += getIpWeight(ipInfo, ipWeight)
            // The first entry whose running sum reaches the draw is moved to position start. With
            // weights A=1 and B=3 (total 4), a draw of 1 picks A and draws 2 to 4 pick B, so A
            // leads one time in four; the recursion then continues with total 4 minus the picked
            // weight.
            if (subWeight >= sumWeight) {
                ipList.removeAt(i)
                ipList.add(start, ipInfo)
                return reorderIps(
                    ipList,
                    start + 1,
                    totalWeight - getIpWeight(ipInfo, ipWeight),
                    ipWeight
                )
            }
            i++
        }
        // Reached when no running sum reaches the draw, for example when all remaining weights are
        // zero; those entries then keep their current order.
        return ipList
    }

    fun toStringOrEmpty(obj: Any?): String {
        return if (obj == null) "" else obj.toString()
    }

    /**
     * Adds network type, process name, plugin API version and SDK version to the category data,
     * logs everything, passes one merged object to the configured reporter if any, and then always
     * forwards the three objects to EventReporter. A JSONException is logged and stops the
     * remaining steps.
     */
    fun reportEvent(
        eventName: String?,
        categoryData: JSONObject?,
        metricData: JSONObject?,
        logExtrData: JSONObject?
    ) {
        var categoryData = categoryData
        var metricData = metricData
        var logExtrData = logExtrData
        // Null arguments become fresh objects; a non-null categoryData passed by the caller is
        // modified in place by the putOpt calls below.
        categoryData = categoryData ?: JSONObject()
        metricData = metricData ?: JSONObject()
        logExtrData = logExtrData ?: JSONObject()
        var processName: String? = null
        if (Zeus.getAppApplication() != null) {
            processName = ProcessUtils.getProcessName(Zeus.getAppApplication())
        }
        if (processName == null) {
            processName = "unknown"
        }
        val networkType = NetworkState.get(Zeus.getAppApplication()).type
        try {
            categoryData.putOpt("net_type", toStringOrEmpty(networkType))
            categoryData.putOpt("process_name", toStringOrEmpty(processName))
            // The plugin is found by the "plugin_package_name" value in the category data; when it
            // is missing or unknown, -1 is stored as its API version.
            val plugin = Zeus.getPlugin(categoryData.optString("plugin_package_name", ""))
            categoryData.putOpt(
                "plugin_api_version",
                toStringOrEmpty(if (plugin != null) plugin.apiVersionCode else -1)
            )
            categoryData.putOpt("zeus_sdk_version", toStringOrEmpty("0.0.1-beta.53-bugfix.1-pangle"))
            ZeusLogger.v(
                "Zeus/reporter",
                "eventName: " + eventName
                        + "\ncategoryData:" + categoryData.toString(1)
                        + "\nmetricData:" + metricData.toString(1)
                        + "\nlogExtrData:" + logExtrData.toString(1)
            )
            // Keys are copied category first, then metric, then log extras, so a key present in
            // several objects ends up with the value from the last one.
            val zeusReporter = ZeusManager.getInstance().config.reporter
            if (zeusReporter != null) {
                val jsonObject = JSONObject()
                var it = categoryData.keys()
                while (it.hasNext()) {
                    val category = it.next()
                    jsonObject.putOpt(category, categoryData.opt(category))
                }
                it = metricData.keys()
                while (it.hasNext()) {
                    val metric = it.next()
                    jsonObject.putOpt(metric, metricData.opt(metric))
                }
                it = logExtrData.keys()
                while (it.hasNext()) {
                    val log = it.next()
                    jsonObject.putOpt(log, logExtrData.opt(log))
                }
                zeusReporter.report(eventName, jsonObject)
            }
            // Double-checked creation of the shared EventReporter so that only one instance is
            // made under concurrent calls.
            if (EventReporter.instance == null) {
                synchronized(EventReporter::class.java) { if (EventReporter.instance == null) EventReporter.instance = EventReporter() }
            }
            EventReporter.report(eventName, categoryData, metricData, logExtrData)
        } catch (e: JSONException) {
            // Only JSON errors are caught here; other exceptions reach the caller.
            ZeusLogger.e("Zeus/reporter", e.message, e)
        }
    }

    /**
     * Builds a JSON dump of every live thread's stack, skipping ignored threads; any throwable
     * during the walk makes the result null.
     */
    fun getThreadStacksJson(ignoreThread: String?): JSONObject? {
        return try {
            val stackTracesMap = Thread.getAllStackTraces()
            val jsonObject = JSONObject()
            if (stackTracesMap == null) {
                return null
            }
            // Counts all threads in the snapshot, including those skipped below, so it can exceed
            // the length of thread_stacks.
            jsonObject.put("thread_all_count", stackTracesMap.size)
            val stacksArray = JSONArray()
            for ((thread, value) in stackTracesMap) {
                val threadInfoObject = JSONObject()
                val threadName = thread.name
                val ignoreThreadSet = StackUtils.IgnoredThreads.names
                var ignore = ignoreThreadSet.contains(threadName)
                if (!ignore) {
                    for (thName in ignoreThreadSet) {
                        if (!TextUtils.isEmpty(threadName) && threadName.startsWith(
                                thName
                            )
                        ) {
                            ignore = true
                            break
                        }
                    }
                }
                // A thread is skipped when its name equals or starts with a name in the ignored
                // set, or when it equals, starts with or ends with ignoreThread.
                if (ignore || (ignoreThread != null && (ignoreThread == threadName || threadName.startsWith(
                        ignoreThread
                    ) || threadName.endsWith(ignoreThread)))
                ) continue
                threadInfoObject.put("thread_name", thread.name + "(" + thread.id + ")")
                var hasInfo = true
                // A thread with a null trace is still listed (without thread_stack), while one
                // with an empty trace is dropped because hasInfo becomes false.
                if (value != null) {
                    val traceArray = JSONArray()
                    for (i in value.indices) {
                        val element = value[i]
                        traceArray.put(
                            element.className + "." + element.methodName + "(" + element.lineNumber + ")"
                        )
                    }
                    threadInfoObject.put("thread_stack", traceArray)
                    hasInfo = traceArray.length() > 0
                }
                if (hasInfo) {
                    stacksArray.put(threadInfoObject)
                }
            }
            jsonObject.put("thread_stacks", stacksArray)
            jsonObject
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * Dumps only the main looper thread as one newline-separated string that, unlike
     * getThreadStacksJson, includes file names with line numbers.
     */
    fun getMainThreadStackJson(): JSONObject? {
        val element = Looper.getMainLooper().thread.stackTrace
        val jsonObject = JSONObject()
        jsonObject.put("thread_number", 1)
        val sb = StringBuilder()
        for (i in element.indices) {
            val className = element[i].className
            sb
                .append("")
                .append(className)
                .append(".")
                .append(element[i].methodName)
                .append("(")
                .append(element[i].fileName)
                .append(":")
                .append(element[i].lineNumber)
                .append(")\n")
        }
        jsonObject.put("mainStackFromTrace", sb.toString())
        return jsonObject
    }

    /**
     * Walks the cause chain looking for a StackOverflowError; if one is found the capped printer
     * is used so a very deep trace does not produce huge output, otherwise the standard
     * printStackTrace format is used. An Exception while printing returns an empty string; an
     * Error is rethrown after closing the writer.
     */
    fun getStackTraceString(tr: Throwable): String {
        val sw = StringWriter()
        val pw = PrintWriter(sw)
        var isStackOverflow = false
        var tmp: Throwable? = tr
        var cnt = 0
        try {
            while (tmp != null) {
                if (tmp is StackOverflowError) {
                    isStackOverflow = true
                    break
                }
                // The counter stops the walk after 22 throwables (the original plus 21 causes),
                // which also ends the loop on a circular cause chain.
                if (cnt <= 20) {
                    tmp = tmp.cause
                    cnt++
                } else {
                    break
                }
            }
            // The choice looks at the whole chain, so an overflow deep among the causes still
            // selects the capped printer for the outer throwable.
            if (isStackOverflow) {
                printThrowable(tr, pw)
            } else {
                tr.printStackTrace(pw)
            }
            pw.close()
            return sw.toString()
        } catch (e: Exception) {
            pw.close()
        } catch (t: Throwable) {
            pw.close()
            throw t
        }
        return ""
    }

    // Prints the stack trace with a cap of 256 frames per throwable, used for stack overflows.
    fun printThrowable(throwable: Throwable?, pwr: PrintWriter) {
        if (throwable == null) {
            return
        }
        val printTarget = StackUtils.PrintTarget(pwr)
        // Identity-based set of throwables already printed, shared with printCauseChain so a
        // circular cause or suppressed reference is printed once and then marked.
        val dejaVu = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        dejaVu.add(throwable)
        synchronized(printTarget.writer) {
            printTarget.writer.println(throwable)
            val trace = throwable.getStackTrace()
            var i = 0
            for (traceElement in trace) {
                // The check runs before printing, so 257 frames are written before the remainder
                // is summarised: a 300-frame trace prints 257 lines then "43 lines".
                if (i > 256) {
                    printTarget.writer.println("" + (trace.size - i) + " lines")
                    break
                }
                printTarget.writer.println("" + traceElement)
                i++
            }
            // Suppressed throwables are printed first with one tab of indent, then the cause at
            // the same indent level, matching the order of the standard printer.
            for (se in throwable.getSuppressed()) printCauseChain(
                se,
                printTarget,
                trace,
                "Suppressed: ",
                "\t",
                dejaVu
            )
            val ourCause = throwable.cause
            if (ourCause != null) {
                printCauseChain(ourCause, printTarget, trace, "Caused by: ", "", dejaVu)
            }
        }
    }

    /**
     * Prints one throwable of a chain, omitting the frames it shares at the bottom with its
     * enclosing trace, then recurses into its suppressed throwables and cause. Both traces are
     * capped at 256 frames for the comparison.
     */
    fun printCauseChain(
        throwable: Throwable,
        wrapper: StackUtils.PrintTarget,
        causeTrace: Array<StackTraceElement>,
        caption: String,
        prefix: String,
        dejaVu: MutableSet<Throwable>
    ) {
        if (dejaVu.contains(throwable)) {
            wrapper.writer.println("\t[CIRCULAR REFERENCE:$throwable]")
        } else {
            dejaVu.add(throwable)
            val trace = throwable.getStackTrace()
            val traceLength = Math.min(trace.size, 256)
            val causeTraceLength = Math.min(causeTrace.size, 256)
            var frameIndex = traceLength - 1
            var causeFrameIndex = causeTraceLength - 1
            // Walks both traces from their last frames while they match. With 10 frames here and 8
            // in the enclosing trace, the last 3 equal, frameIndex ends at 6: frames 0..6 are
            // printed and commonFrames is 10 - 1 - 6 = 3.
            while (frameIndex >= 0 && causeFrameIndex >= 0 && trace[frameIndex] == causeTrace[causeFrameIndex]) {
                frameIndex--
                causeFrameIndex--
            }
            val commonFrames = traceLength - 1 - frameIndex
            wrapper.writer.println(prefix + caption + throwable)
            for (i in 0..frameIndex) {
                wrapper.writer.println(
                    StringBuilder().append(prefix).append("")
                        .append(trace[i]).toString()
                )
            }
            // Frames beyond the 256-frame cap are not printed; their count is reported instead.
            if (traceLength < trace.size) {
                val skipLinesInTrace = StringBuilder()
                skipLinesInTrace.append("\t... skip ")
                skipLinesInTrace.append(trace.size - traceLength)
                skipLinesInTrace.append(" lines")
                wrapper.writer.println(skipLinesInTrace.toString())
            }
            if (commonFrames != 0) {
                wrapper.writer.println(prefix + "\t... " + commonFrames + " more")
            }
            // Suppressed throwables get one more tab than this throwable, while the cause keeps
            // the current prefix, so nesting shows in the indent.
            for (se in throwable.getSuppressed()) printCauseChain(
                se,
                wrapper,
                trace,
                "Suppressed: ",
                "$prefix\t",
                dejaVu
            )
            val ourCause = throwable.cause
            if (ourCause != null) {
                printCauseChain(ourCause, wrapper, trace, "Caused by: ", prefix, dejaVu)
            }
        }
    }

    /**
     * Null input is rejected; otherwise the processed string must match the host pattern in full,
     * since matches() is used rather than find().
     */
    fun matchesPattern(input: String?): Boolean {
        if (input == null) {
            return false
        }
        val hostPattern = HostPatterns.hostPattern
        val cleaned = "".toPattern().matcher(input).replaceAll("")
        return hostPattern.matcher(cleaned).matches()
    }

    /**
     * Writes a JSON record with url, body, an empty dump_file field and the encrypt flag,
     * replacing any existing file. Write and JSON errors are printed and swallowed, so the
     * returned absolute path may name a file that was not written.
     */
    fun saveRequestDump(
        folder: File,
        fileName: String,
        url: String?,
        params: JSONObject?,
        encrypt: Boolean
    ): String? {
        if (!folder.exists()) {
            folder.mkdirs()
        }
        val dumpFile = File(folder, fileName)
        val json = JSONObject()
        try {
            json.put("url", url)
            json.put("body", params)
            json.put("dump_file", "")
            json.put("encrypt", encrypt)
            writeFile(dumpFile, json.toString(), false)
        } catch (e: JSONException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return dumpFile.absolutePath
    }

    /**
     * Reads a record written by saveRequestDump; a missing file, a null or empty path, or
     * malformed JSON all make it return null.
     */
    fun readRequestDump(dumpFilePath: String?): RequestDump? {
        return try {
            val json = JSONObject(readFileToString(dumpFilePath))
            val ret = RequestDump()
            ret.url = json.optString("url")
            ret.body = json.optJSONObject("body")
            // The dump_file value is read but not stored in the result.
            json.optString("dump_file")
            ret.encrypt = json.optBoolean("encrypt", false)
            ret
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Empty content returns at once without creating the file. Write errors propagate to the
     * caller, while close errors are ignored.
     */
    @Throws(IOException::class)
    fun writeFile(file: File, content: String, append: Boolean) {
        if (TextUtils.isEmpty(content)) {
            return
        }
        // Creates missing parent directories; the file must have a parent path for this call to
        // work.
        file.parentFile.mkdirs()
        val fos = FileOutputStream(file, append)
        try {
            fos.write(content.toByteArray())
            fos.flush()
        } finally {
            try {
                fos.close()
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Reads the specified file into a String.
     */
    @Throws(IOException::class)
    fun readFileToString(filePath: String?): String? {
        return if (!TextUtils.isEmpty(filePath)) {
            val file = File(filePath)
            val builder = StringBuilder()
            var br: BufferedReader? = null
            try {
                br = BufferedReader(FileReader(file))
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // Line terminators are dropped, so the result is the lines joined with nothing
                    // between them, which is enough for single-record JSON files.
                    builder.append(line)
                }
            } finally {
                try {
                    br?.close()
                } catch (ignore: Throwable) {
                }
            }
            builder.toString()
        } else {
            null
        }
    }

    /**
     * Each digest byte is turned into hex from its unsigned value; a NoSuchAlgorithmException is
     * logged through SysProperty.logger and yields an empty string.
     */
    fun md5(text: String): String {
        try {
            val alg = MessageDigest.getInstance("")
            val messageDigest = alg.digest(text.toByteArray())
            val hexString = StringBuffer()
            for (b in messageDigest) {
                var hex = Integer.toHexString(0xFF and b.toInt())
                if (hex.length < 2) {
                    hex = "" + hex
                }
                hexString.append(hex)
            }
            return hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            SysProperty.logger?.error("Utils", e.message ?: "MD5Error", e)
        }
        return ""
    }

    /**
     * Appends one line "millis type message" to crash_history in the files directory; a null
     * message is written as the text "null" and I/O errors are printed only.
     */
    fun writeCrashHistory(context: Context, type: String, message: String?) {
        try {
            val text = (System.currentTimeMillis().toString() + " "
                    + type + " " + (message ?: "null") + "\n")
            writeFile(File(getFilesPath(context), "crash_history"), text, true)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Only the Wi-Fi network's state is checked, so a device connected through mobile data alone
     * reports false. Any throwable, such as a null NetworkInfo, also yields false.
     */
    fun isNetworkConnected(): Boolean {
        var result = false
        try {
            val connectivityManager =
                LogContext.appContext.getSystemService("connectivity") as ConnectivityManager?
            if (connectivityManager != null) {
                val state = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).state
                result = NetworkInfo.State.CONNECTED == state
            }
        } catch (t: Throwable) {
            if (LogConfig.isDebug) {
                t.printStackTrace()
            }
        }
        return result
    }

    fun buildUrl(argsMap: Map<String, Any?>): String {
        val reqParams = HashMap(argsMap)
        return if (reqParams.containsKey("scheme") && reqParams.containsKey("host") && reqParams.containsKey(
                "path"
            )
        ) {
            val urlBuilder = StringBuilder()
            // The path is appended right after the host, so it must start with "/" for a
            // well-formed URL.
            urlBuilder.append(reqParams.remove("scheme"))
                .append("://")
                .append(reqParams.remove("host"))
                .append(reqParams.remove("path"))
            // other params
            if (reqParams.size > 0) {
                urlBuilder.append("?")
                // Parameters come out in HashMap iteration order, which is unspecified. Keys are
                // not encoded, and a separator is added whenever the last character is not the '?'
                // just written.
                for (key in reqParams.keys) {
                    if (urlBuilder[urlBuilder.length - 1] != '?') {
                        urlBuilder.append("&")
                    }
                    urlBuilder.append(key).append("=")
                    val value = reqParams[key]
                    // Values are URL-encoded as UTF-8, so {q: "a b"} becomes "q=a+b". A null value
                    // gives "key=" with nothing after it.
                    val encoded: String = if (value != null) {
                        try {
                            URLEncoder.encode(value.toString(), "utf-8")
                        } catch (e: UnsupportedEncodingException) {
                            logError("OapsParser", "", e)
                            value.toString()
                        }
                    } else {
                        ""
                    }
                    urlBuilder.append(encoded)
                }
            }
            urlBuilder.toString()
        } else {
            ""
        }
    }

    /**
     * Collects log files whose names encode an hour in range, zips them into tmpDir and calls the
     * callback exactly once: onSuccess with a zip code (100, 101 or 102), or onError with a
     * negative code.
     */
    fun zipLogsBetween(start: Long, end: Long, options: LogOptions, tmpDir: String?, appId: String?, callback: ZipCallback) {
        val filesPath = options.logDir
        val nameFilter = options.nameFilter

        val files = ArrayList<File>()
        val sdf = SimpleDateFormat("yyyy-MM-dd-HH")
        // Round the start time down to the hour
        val startHour = try {
            sdf.parse(sdf.format(Date(start))).time
        } catch (e: ParseException) {
            e.printStackTrace()
            start
        }
        val logDir = ensureDir(filesPath)
        if (logDir != null) {
            val logs = logDir.listFiles(LogFileFilter(nameFilter))
            if (logs != null && logs.isNotEmpty()) {
                for (logFile in logs) {
                    try {
                        // Takes the name up to the first dot and splits it on underscores; the
                        // last four parts must form year, month, day and hour, as in
                        // prefix_YYYY_MM_DD_HH.ext, or the file is skipped by the catch below.
                        val nameParts = logFile.name.split("\\.".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()[0].split("_".toRegex())
                            .dropLastWhile { it.isEmpty() }.toTypedArray()

                        val fileHour = sdf.parse("${nameParts[nameParts.size - 4]}-${nameParts[nameParts.size - 3]}-${nameParts[nameParts.size - 2]}-${nameParts[nameParts.size - 1]}").time
                        // Filtering applies only when both start and end are positive; otherwise
                        // every matching file is kept. The start was rounded down to the hour so
                        // the file for the hour that contains start is included.
                        if ((!(start > 0 && end > 0)) || (fileHour in startHour..end)) {
                            files.add(logFile)
                        }
                    } catch (e: Exception) {
                        if (LogConfig.isDebug) {
                            e.printStackTrace()
                        }
                    }
                }
                Collections.sort(files, LogFileComparator())
            }
        }

        // -101 means no file survived the name and time filters.
        if (files.size == 0) {
            callback.onError(-101, "no match file")
            return
        }

        val fileName = "opluslog_$appId" + "_" + UUID.randomUUID() + ".zip"
        val tmpPath = ensureDir(tmpDir)
        // -102: the temporary directory could not be created or is not a directory; -103: the zip
        // file could not be created; -104: opening or writing the zip stream failed; -105: the
        // finished zip is empty.
        val code: Int = when {
            tmpPath == null || !tmpPath.isDirectory || files.size == 0 -> {
                -102
            }
            else -> {
                var tmpFile: File? = File(tmpDir + File.separator + fileName)
                if (!tmpFile!!.exists()) {
                    try {
                        tmpFile.createNewFile()
                    } catch (e: IOException) {
                        tmpFile = null
                    }
                }
                if (tmpFile == null) {
                    -103
                } else {
                    val buf = ByteArray(1024)
                    // 100 means every file was added; 102 means at least one file failed and was
                    // skipped; 101 means the size cap stopped adding files. A later 101 replaces
                    // an earlier 102.
                    var zipCode = 100
                    try {
                        FileOutputStream(tmpFile).use { fos ->
                            ZipOutputStream(fos).use { zos ->
                                var totalSize = 0L
                                for (inputFile in files) {
                                    totalSize += inputFile.length()
                                    // The running total includes the current file before it is
                                    // added: with 2 MiB and 1.5 MiB files the total after the
                                    // second is 3.5 MiB, so only the first is zipped and the code
                                    // becomes 101.
                                    if (totalSize < 3 * 1024 * 1024) {
                                        try {
                                            FileInputStream(inputFile).use { fis ->
                                                zos.putNextEntry(ZipEntry(inputFile.name))
                                                var len: Int
                                                while (fis.read(buf).also { len = it } > 0) {
                                                    zos.write(buf, 0, len)
                                                }
                                                zos.closeEntry()
                                            }
                                        } catch (e: Exception) {
                                            // A failure on one file is recorded and the loop moves
                                            // on to the next file.
                                            zipCode = 102
                                        }
                                    } else {
                                        zipCode = 101
                                        break
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        callback.onError(-104, e.toString())
                        return
                    }
                    // Success is judged by the zip file being non-empty, not by zipCode.
                    if (tmpFile.length() > 0) {
                        callback.onSuccess(zipCode, tmpFile)
                    } else {
                        callback.onError(-105, "zip file is empty")
                    }
                    return
                }
            }
        }
        // Only the -102 and -103 cases get here, since every other branch reports and returns
        // earlier.
        callback.onError(code, "")
    }

    /**
     * Crash logs live in the CrashLogJava folder under the path from getFilesPath.
     */
    fun getCrashLogDir(context: Context): File {
        return File(getFilesPath(context), "CrashLogJava")
    }

    /**
     * Returns a rectangle of length size along the screen's short edge direction and thickness
     * depth, centred on that edge. The screen size comes from the real display size when the
     * reflective call works, otherwise from DisplayMetrics.
     */
    fun getCenteredBounds(context: Context, size: Int, depth: Int): Rect {
        val defaultDisplay = (context.getSystemService("window") as WindowManager).defaultDisplay
        val metrics = DisplayMetrics()
        defaultDisplay.getMetrics(metrics)
        var widthPixels = metrics.widthPixels
        var heightPixels = metrics.heightPixels
        try {
            val point = Point()
            // getRealSize includes areas such as system bars that getMetrics leaves out; if the
            // call fails the metrics values stay in use.
            Display::class.java.getMethod("getRealSize", Point::class.java).invoke(defaultDisplay, point)
            widthPixels = point.x
            heightPixels = point.y
        } catch (ignored: Throwable) {
        }
        // Portrait: centered horizontally; otherwise centered vertically
        return if (context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait with a 1080 px wide screen and size 400, left is 340 and the rectangle
            // spans 340..740 across, 0..depth down. A size larger than the screen gives a negative
            // left.
            val left = (widthPixels - size) / 2
            Rect(left, 0, size + left, depth)
        } else {
            val top = (heightPixels - size) / 2
            Rect(0, top, depth, size + top)
        }
    }

    /**
     * Compares two signature algorithm IDs by their content digests: negative, zero or positive
     * when the first is weaker, equal or stronger, ranking chunked SHA-256 below verity SHA-256
     * below chunked SHA-512. Unknown IDs throw IllegalArgumentException.
     */
    fun compareDigestAlgorithms(sigAlgorithm1: Int, sigAlgorithm2: Int): Int {
        val digestAlgorithm1 = getContentDigestAlgorithm(sigAlgorithm1)
        val digestAlgorithm2 = getContentDigestAlgorithm(sigAlgorithm2)
        return when (digestAlgorithm1) {
            CONTENT_DIGEST_CHUNKED_SHA256 -> when (digestAlgorithm2) {
                CONTENT_DIGEST_CHUNKED_SHA256 -> 0
                CONTENT_DIGEST_CHUNKED_SHA512, CONTENT_DIGEST_VERITY_CHUNKED_SHA256 -> -1
                else -> throw IllegalArgumentException(
                    "Unknown digestAlgorithm2: $digestAlgorithm2"
                )
            }
            CONTENT_DIGEST_CHUNKED_SHA512 -> when (digestAlgorithm2) {
                CONTENT_DIGEST_CHUNKED_SHA256, CONTENT_DIGEST_VERITY_CHUNKED_SHA256 -> 1
                CONTENT_DIGEST_CHUNKED_SHA512 -> 0
                else -> throw IllegalArgumentException(
                    "Unknown digestAlgorithm2: $digestAlgorithm2"
                )
            }
            CONTENT_DIGEST_VERITY_CHUNKED_SHA256 -> when (digestAlgorithm2) {
                CONTENT_DIGEST_CHUNKED_SHA256 -> 1
                CONTENT_DIGEST_CHUNKED_SHA512 -> -1
                CONTENT_DIGEST_VERITY_CHUNKED_SHA256 -> 0
                else -> throw IllegalArgumentException(
                    "Unknown digestAlgorithm2: $digestAlgorithm2"
                )
            }
            else -> throw IllegalArgumentException("Unknown digestAlgorithm1: $digestAlgorithm1")
        }
    }

    fun deleteIfExists(file: File): Boolean {
        return file.exists() && file.delete()
    }

    /**
     * Checks the signed content digests against the file: chunked SHA-256/SHA-512 through
     * verifyApkSections, and the verity digest by rebuilding the verity tree and comparing root
     * hashes. At least one of these must be present and checked, and every mismatch or I/O problem
     * surfaces as SecurityException.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    fun verifyContentDigests(contentDigests: Map<Int, ByteArray?>, apk: RandomAccessFile, signatureInfo: SignatureInfo) {
        if (contentDigests.isEmpty()) {
            throw SecurityException("No digests provided")
        }
        // Collects only the 1 MB chunked digests so they are all computed in one pass over the
        // file.
        val oneMBContentDigests = ArrayMap<Int, ByteArray?>()
        if (contentDigests.containsKey(CONTENT_DIGEST_CHUNKED_SHA256)) {
            oneMBContentDigests.put(
                CONTENT_DIGEST_CHUNKED_SHA256,
                contentDigests.get(CONTENT_DIGEST_CHUNKED_SHA256)
            )
        }
        if (contentDigests.containsKey(CONTENT_DIGEST_CHUNKED_SHA512)) {
            oneMBContentDigests.put(
                CONTENT_DIGEST_CHUNKED_SHA512,
                contentDigests.get(CONTENT_DIGEST_CHUNKED_SHA512)
            )
        }
        var oneMbContentDigestVerified: Boolean
        if (oneMBContentDigests.isEmpty()) {
            oneMbContentDigestVerified = false
        } else {
            try {
                verifyApkSections(oneMBContentDigests, apk.fd, signatureInfo)
            } catch (e: IOException) {
                throw SecurityException("Cannot get FD", e)
            }
            oneMbContentDigestVerified = true
        }
        val contentDigestVerified: Boolean
        // The verity entry carries both a root hash and the expected content size;
        // verifyVerityDigest checks the size and returns the 32-byte hash to compare with the
        // rebuilt tree.
        if (contentDigests.containsKey(CONTENT_DIGEST_VERITY_CHUNKED_SHA256)) {
            val verityRootHash = contentDigests[CONTENT_DIGEST_VERITY_CHUNKED_SHA256]
            try {
                val expectedDigest = verifyVerityDigest(verityRootHash!!, apk.length(), signatureInfo)
                val fileDigest = VerityTreeBuilder.build(apk, signatureInfo, VerityBufferFactory()).rootHash
                if (!Arrays.equals(expectedDigest, fileDigest)) {
                    throw SecurityException("APK verity digest of contents did not verify")
                }
            } catch (e: DigestException) {
                throw SecurityException("Error during verification", e)
            } catch (e: IOException) {
                throw SecurityException("Error during verification", e)
            } catch (e: NoSuchAlgorithmException) {
                throw SecurityException("Error during verification", e)
            }
            contentDigestVerified = true
        } else {
            contentDigestVerified = false
        }
        // If oneMb digest or other digests are included, they've been checked above.
        if (!(oneMbContentDigestVerified || contentDigestVerified)) {
            throw SecurityException("No known digest exists for integrity check")
        }
    }

    fun isSdkAtLeast21(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    /**
     * Checks whether the plugin's signatures match the host app's signatures.
     */
    fun verifyPluginSignature(pluginPath: String?): Boolean {
        if (TextUtils.isEmpty(pluginPath)) return false
        val pluginSigs: Array<Signature>?
        try {
            // API 21 and above uses the APK Signature Scheme verifier, older devices the JAR
            // verifier. Either verifier failing returns false.
            pluginSigs = (if (isSdkAtLeast21()) ApkSignatureSchemeVerifier.verify(pluginPath)
            else JarSignatureVerifier.verify(pluginPath)).signatures
        } catch (e: SignatureVerifyException) {
            ZeusLogger.w(
                "Zeus/install",
                "ApkSignatureVerify verify plugin signature error : $pluginPath"
            )
            return false
        }
        // Reuses the cached host signatures when the weak reference still holds a non-empty array;
        // otherwise they are read from PackageManager and cached again.
        var hostSigs: Array<Signature>? =
            if (cachedSignatures != null) cachedSignatures!!.get() else null
        if (hostSigs == null || hostSigs.size <= 0) {
            try {
                val packageInfo: PackageInfo = Zeus.getAppApplication().getPackageManager()
                    .getPackageInfo(Zeus.getAppApplication().getPackageName(), PackageManager.GET_SIGNATURES)
                hostSigs = packageInfo.signatures
                cachedSignatures = WeakReference(packageInfo.signatures)
            } catch (e: PackageManager.NameNotFoundException) {
                ZeusLogger.w(
                    "Zeus/install",
                    "ApkSignatureVerify get host signature error : $pluginPath"
                )
                return false
            }
        }
        var match = false
        try {
            // A CertificateException while matching is logged and leaves the result false.
            match = SignatureMatcher.matches(hostSigs, pluginSigs)
        } catch (ignored: CertificateException) {
            ZeusLogger.w(
                "Zeus/install",
                "ApkSignatureVerify host-plugin signature are effective match : $pluginPath"
            )
        }
        return match
    }

    /**
     * The verity entry must be exactly 40 bytes: a 32-byte root hash and a little-endian 8-byte
     * content size. The size must equal the file size minus the length of the APK Signing Block,
     * and only the hash is returned.
     */
    fun verifyVerityDigest(expectedDigestWithParams: ByteArray, fileSize: Long, signatureInfo: SignatureInfo): ByteArray {
        if (expectedDigestWithParams.size != 40) {
            throw SecurityException("Verity digest size is wrong: " + expectedDigestWithParams.size)
        }
        val verityDigestInfo = ByteBuffer.wrap(expectedDigestWithParams).order(ByteOrder.LITTLE_ENDIAN)
        verityDigestInfo.position(32)
        val verifiedFileSize = verityDigestInfo.getLong()
        // With a 10000-byte file, signing block at 6000 and central directory at 8000, the block
        // is 2000 bytes, so the recorded size must be 8000.
        val apkSize = fileSize - (signatureInfo.centralDirOffset - signatureInfo.apkSigningBlockOffset)
        if (verifiedFileSize != apkSize) {
            throw SecurityException("APK content size did not verify")
        }
        return expectedDigestWithParams.copyOfRange(0, 32)
    }

    /**
     * Recomputes the chunked digests over the three sections that the signature covers (everything
     * before the signing block, the central directory, and the EoCD) and compares each with the
     * expected digest, throwing SecurityException on any mismatch.
     */
    fun verifyApkSections(expectedChunkDigests: Map<Int, ByteArray?>, apk: FileDescriptor, signatureInfo: SignatureInfo) {
        val beforeApkSigningBlock = FileDescriptorDataSource(apk, 0L, signatureInfo.apkSigningBlockOffset)
        val centralDir = FileDescriptorDataSource(
            apk, signatureInfo.centralDirOffset,
            signatureInfo.eocdOffset - signatureInfo.centralDirOffset
        )

        // Digest the EoCD as if its central directory offset pointed at the APK Signing Block.
        val eocdBuf = signatureInfo.eocd.duplicate()
        eocdBuf.order(ByteOrder.LITTLE_ENDIAN)
        val apkSigningBlockOffset = signatureInfo.apkSigningBlockOffset
        assertByteOrderLittleEndian(eocdBuf)
        // The central directory offset field sits 16 bytes into the EoCD. duplicate() shares
        // content with signatureInfo.eocd, so this write also changes the bytes seen through that
        // buffer.
        val offsetFieldPosition = eocdBuf.position() + 16
        // The offset must fit an unsigned 32-bit field before being narrowed to an int.
        if (apkSigningBlockOffset < 0L || apkSigningBlockOffset > 4294967295L) {
            throw IllegalArgumentException("uint32 value of out range: $apkSigningBlockOffset")
        }
        eocdBuf.putInt(eocdBuf.position() + offsetFieldPosition, apkSigningBlockOffset.toInt())
        val eocd = ByteBufferDataSource(eocdBuf)
        // Algorithms are listed in map iteration order, and computeChunkDigests returns results in
        // the same order, which the comparison loop below relies on.
        val digestAlgorithms = IntArray(expectedChunkDigests.size)
        var alg = 0
        for (digestAlgorithm in expectedChunkDigests.keys) {
            digestAlgorithms[alg++] = digestAlgorithm
        }
        val actualChunkDigests: Array<ByteArray> = try {
            computeChunkDigests(digestAlgorithms, arrayOf<DataSource>(
                beforeApkSigningBlock,
                centralDir, eocd))
        } catch (e: DigestException) {
            throw SecurityException("Failed to compute digest(s) of contents", e)
        }
        // MessageDigest.isEqual compares the full byte arrays; the first algorithm that differs
        // aborts the check.
        for (i in 0 until digestAlgorithms.size) {
            val digestAlgorithm = digestAlgorithms[i]
            val expectedDigest = expectedChunkDigests[digestAlgorithm]
            val actualDigest = actualChunkDigests[i]
            if (!MessageDigest.isEqual(expectedDigest, actualDigest)) {
                throw SecurityException(
                    contentDigestName(digestAlgorithm) + " digest of contents did not verify")
            }
        }
    }

    fun computeChunkDigests(
        digestAlgorithms: IntArray, contents: Array<DataSource>): Array<ByteArray> {

        // For each digest algorithm the result is computed as follows:
        // 1. Each segment of contents is split into consecutive chunks of 1 MB in size.
        //    The final chunk will be shorter iff the length of segment is not a multiple of 1 MB.
        //    No chunks are produced for empty (zero length) segments.
        // 2. The digest of each chunk is computed over the concatenation of byte 0xa5, the chunk's
        //    length in bytes (uint32 little-endian) and the chunk's contents.
        // 3. The output digest is computed over the concatenation of the byte 0x5a, the number of
        //    chunks (uint32 little-endian) and the concatenation of digests of chunks of all
        //    segments in-order.
        var chunkCountLong: Long = 0
        // Counts chunks with ceiling division over the first three sections: 2.5 MiB, 0.3 MiB and
        // 22 bytes give 3 + 1 + 1 = 5 chunks. Callers must pass at least three sections.
        for (i in 0 until 3) {
            chunkCountLong += ((contents[i].size() + 1048576L - 1L) / 1048576L)
        }
        // The cap keeps the chunk count within an int and the per-algorithm buffer below within
        // array limits.
        if (chunkCountLong >= 2097151L) {
            throw DigestException("Too many chunks: $chunkCountLong")
        }
        val chunkCount = chunkCountLong.toInt()
        // One buffer per algorithm: byte 0x5a, the chunk count as 4 little-endian bytes, then one
        // digest slot per chunk. For SHA-256 with 5 chunks that is 5 + 5 * 32 = 165 bytes.
        val chunkDigests: Array<ByteArray> =
            Array(digestAlgorithms.size) { i ->
                ByteArray(
                    digestOutputSize(digestAlgorithms[i]) * chunkCount + 5
                ).also {
                    it[0] = 0x5a
                    setLittleEndianInt(chunkCount, it)
                }
            }
        val chunkContentPrefix = ByteArray(5)
        chunkContentPrefix[0] = 0xa5.toByte()
        val messageDigests = arrayOfNulls<MessageDigest>(digestAlgorithms.size)
        for (i in digestAlgorithms.indices) {
            val name = contentDigestName(digestAlgorithms[i])
            try {
                messageDigests[i] = MessageDigest.getInstance(name)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("$name digest not supported", e)
            }
        }
        // Feeds every chunk's bytes to all digests at once, so the file is read only once however
        // many algorithms are checked.
        val digester = MultiDigester(messageDigests)
        var chunkIndex = 0
        for (i in 0 until 3) {
            val content = contents[i]
            var offset = 0L
            var dataSize = content.size()
            while (dataSize > 0) {
                val chunkSize = Math.min(dataSize, 1048576L).toInt()

                setLittleEndianInt(chunkSize, chunkContentPrefix)
                for (messageDigest in messageDigests) {
                    messageDigest!!.update(chunkContentPrefix)
                }
                try {
                    content.feedIntoDigester(digester, offset, chunkSize)
                } catch (e: IOException) {
                    throw DigestException(
                        "Failed to digest chunk #" + chunkIndex
                                + " of section #" + i,
                        e
                    )
                }

                for (j in digestAlgorithms.indices) {
                    val digestAlgorithm = digestAlgorithms[j]
                    val chunkDigest = chunkDigests[j]
                    val expectedDigestSizeBytes = digestOutputSize(digestAlgorithm)
                    val messageDigest = messageDigests[j]!!
                    // digest(buf, offset, len) writes into this chunk's slot (chunk 2 of SHA-256
                    // lands at 5 + 2 * 32 = 69) and resets the digest, so the next chunk starts
                    // fresh.
                    val digestOutSizeBytes = messageDigest
                        .digest(
                            chunkDigest, chunkIndex * expectedDigestSizeBytes + 5, expectedDigestSizeBytes
                        )
                    if (digestOutSizeBytes != expectedDigestSizeBytes) {
                        throw RuntimeException(
                            "Unexpected output size of " + messageDigest.algorithm
                                    + " digest: " + digestOutSizeBytes
                        )
                    }
                }
                offset += chunkSize
                dataSize -= chunkSize.toLong()
                chunkIndex++
            }
        }
        // The top-level digest is taken over each whole buffer, header included, with a new
        // MessageDigest instance.
        return Array(digestAlgorithms.size) { i ->
            val name = contentDigestName(digestAlgorithms[i])
            val digest = try {
                MessageDigest.getInstance(name)
            } catch (e: NoSuchAlgorithmException) {
                throw RuntimeException("$name digest not supported", e)
            }
            digest.digest(chunkDigests[i])
        }
    }

    /**
     * Copies everything from in to out and then closes both streams, including the caller's output
     * stream. A null input returns at once and leaves out open. When expectedSize is positive, a
     * different byte count throws IOException after the copy.
     */
    fun copyStream(`in`: InputStream?, out: OutputStream, expectedSize: Long) {
        if (`in` == null) return
        val inputStream = BufferedInputStream(`in`)
        val outputStream = BufferedOutputStream(out)
        try {
            val buf = ByteArray(4096)
            var byteRead: Int
            var realSize = 0
            while (inputStream.read(buf).also { byteRead = it } != -1) {
                outputStream.write(buf, 0, byteRead)
                realSize += byteRead
            }
            outputStream.flush()
            if (expectedSize > 0 && realSize.toLong() != expectedSize) {
                throw IOException("copy is not completed")
            }
        } finally {
            inputStream.close()
            outputStream.close()
        }
    }

    /**
     * Sums file lengths through all subdirectories recursively; a directory that cannot be listed
     * counts as 0.
     */
    fun folderSize(directory: File): Long {
        var length: Long = 0
        val files = directory.listFiles() ?: return 0
        for (file in files) {
            length += if (file.isDirectory) {
                folderSize(file)
            } else {
                file.length()
            }
        }
        return length
    }

    /**
     * Prefers the context's files directory, then a private directory obtained through getDir, and
     * finally the fixed "/sdcard/" path when both fail or throw.
     */
    @SuppressLint("SdCardPath")
    fun getFilesPath(context: Context): String {
        try {
            val path: String?
            if (context.filesDir != null) {
                path = context.filesDir.path
            } else {
                val filesDir = context.getDir(
                    "/data/data/" + context.packageName + "/files/",
                    Context.MODE_PRIVATE
                )
                path = filesDir?.path
            }
            if (path != null) {
                return path
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "/sdcard/"
    }

    /**
     * Returns the directory when it exists or could be created, and null when creation fails. An
     * existing regular file at the path is returned too, which is why zipLogsBetween also checks
     * isDirectory.
     */
    fun ensureDir(dirPath: String?): File? {
        val dir = File(dirPath)
        return if (!dir.exists() && !dir.mkdirs()) {
            null
        } else dir
    }

    /**
     * Rewrites a plugin provider address to the host's proxy provider for the plugin's process.
     * The authority comes from uri when it is given, otherwise from the authority argument. The
     * process must have an entry in systemProviderInfoMap, or the lookup throws.
     */
    fun getProvider(pkg: String?, uri: Uri?, authority: String?): Uri {
        val processName = ContentProviderManager.getInstance()
            .getPluginProcessNameByAuthority(if (uri != null) uri.authority else authority)
        var params: String? = null
        if (pkg != null && !TextUtils.isEmpty(pkg)) {
            val tag = JSONObject()
            try {
                tag.put("process_name", processName)
                tag.put("plugin_pkg_name", pkg)
                tag.put("uri", uri?.toString() ?: "")
            } catch (ignored: Throwable) {
            }
            params = tag.toString()
        }
        // The target details are sent as URL-safe, unwrapped Base64 of the JSON tag; with no
        // package name the parameter is empty.
        params =
            if (TextUtils.isEmpty(params)) "" else Base64.encodeToString(
                params!!.toByteArray(),
                Base64.URL_SAFE or Base64.NO_WRAP
            )

        // Map the plugin authority to the host's proxy provider, passing the original target as a parameter.
        val systemProviderAuthority =
            ContentProviderManager.getInstance().systemProviderInfoMap[processName]!!.b
        val provider = Uri.parse(
            ("content://" + systemProviderAuthority
                    + File.separator + "proxy?provider_params=" + params)
        )
        ZeusLogger.d(
            "Zeus/provider",
            "进程[processName=$processName] build provider 【 uri:$provider" + ""
        )
        return provider
    }

    /**
     * Only addresses that the provider manager recognises as plugin providers are rewritten; any
     * other value, including null, is returned as given.
     */
    fun resolvePluginUri(uri: Uri?, pkg: String?): Uri? {
        var uri = uri
        if (ContentProviderManager.getInstance().isPluginProvider(uri)) {
            uri = getProvider(pkg, uri, null)
            ZeusLogger.d("Zeus/provider", "" + uri)
        }
        return uri
    }

    fun adjustCloseBias(container: SelfRenderAdContainer) {
        // Randomly puts the close button on the left or right, the hint on the other side
        val closeOnLeft = kotlin.random.Random.nextBoolean()
        // The two biases mirror each other, so the close button and hint always end up on opposite
        // sides. The bias is only changed for ConstraintLayout params, and assigning layoutParams
        // back requests a new layout.
        container.findViewById<View>(R.id.native_inters_close).apply {
            val layoutParam = layoutParams
            if (layoutParam is ConstraintLayout.LayoutParams) {
                layoutParam.horizontalBias = if (closeOnLeft) 0.1f else 0.9f
            }
            layoutParams = layoutParam
        }

        container.findViewById<View>(R.id.native_inters_hint).apply {
            val layoutParam = layoutParams
            if (layoutParam is ConstraintLayout.LayoutParams) {
                layoutParam.horizontalBias = if (closeOnLeft) 0.9f else 0.1f
            }
            layoutParams = layoutParam
        }
    }

    /**
     * Paints the description text with a vertical three-stop gradient running from the top of the
     * text to one text size down; null positions spread the stops evenly and CLAMP repeats the end
     * colours beyond that span.
     */
    fun applyDescGradient(container: SelfRenderAdContainer) {
        container.findViewById<TextView>(R.id.native_inters_desc).apply {
            this.paint.shader = LinearGradient(
                0.0f, 0.0f, 0.0f, this.paint.textSize,
                intArrayOf(
                    Color.parseColor(""),
                    Color.parseColor(""),
                    Color.parseColor("")
                ),
                null,
                Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Same vertical gradient as applyDescGradient, with the fixed colour literal as the middle
     * stop; the safe call skips layouts that lack a title view.
     */
    fun applyTitleGradient(container: SelfRenderAdContainer) {
        container.findViewById<TextView>(R.id.native_inters_title)?.apply {
            paint.shader = LinearGradient(
                0.0f, 0.0f, 0.0f, paint.textSize,
                intArrayOf(
                    Color.parseColor(""),
                    Color.parseColor("#FAFEA7"),
                    Color.parseColor("")
                ),
                null,
                Shader.TileMode.CLAMP
            )
        }
    }

    /**
     * Finds the ZIP End of Central Directory record in the last maxCommentSize + 22 bytes of the
     * file. Returns the record as a little-endian slice together with its absolute offset, or null
     * for files under 22 bytes or when no record is found.
     */
    fun findZipEocd(file: RandomAccessFile, maxCommentSize: Int): Pair<ByteBuffer, Long>? {
        if (maxCommentSize < 0 || maxCommentSize > 65535) {
            throw IllegalArgumentException("maxCommentSize: $maxCommentSize")
        }
        val fileSize = file.length()
        if (fileSize < 22L) {
            return null
        }
        // Reads at most what the file holds: a 100-byte file with maxCommentSize 65535 reads all
        // 100 bytes, so candidates are offsets 78 down to 0; with maxCommentSize 0 only the final
        // 22 bytes are read.
        val buffer = ByteBuffer.allocate(Math.min(maxCommentSize.toLong(), fileSize - 22L).toInt() + 22)
        buffer.order(ByteOrder.LITTLE_ENDIAN)
        val bufferOffsetInFile = fileSize - buffer.capacity()
        file.seek(bufferOffsetInFile)
        file.readFully(buffer.array(), buffer.arrayOffset(), buffer.capacity())
        assertByteOrderLittleEndian(buffer)
        val capacity = buffer.capacity()
        var eocdOffsetInBuffer = -1
        if (capacity >= 22) {
            val maxCommentStart = capacity - 22
            val maxCommentLength = Math.min(maxCommentStart, 65535)
            // Scan backwards for the EoCD signature whose comment length field matches
            for (commentLength in 0..maxCommentLength) {
                val candidate = maxCommentStart - commentLength
                // A candidate is accepted only if its comment length field equals the bytes that
                // follow the record, which rejects signature bytes that merely appear inside a
                // comment.
                if (buffer.getInt(candidate) == 101010256 &&
                    (buffer.getShort(candidate + 20).toInt() and 0xffff) == commentLength
                ) {
                    eocdOffsetInBuffer = candidate
                    break
                }
            }
        }
        if (eocdOffsetInBuffer == -1) {
            return null
        }
        buffer.position(eocdOffsetInBuffer)
        // The slice runs from the record to the end of the buffer, so it includes the comment.
        val eocd = buffer.slice()
        eocd.order(ByteOrder.LITTLE_ENDIAN)
        return Pair.create(eocd, bufferOffsetInFile + eocdOffsetInBuffer)
    }

    /**
     * Locates the APK Signing Block before the central directory and returns the value of the
     * entry with the given ID along with the block, central directory and EoCD offsets. Any
     * structural problem, or no entry with that ID, throws SignatureNotFoundException.
     */
    fun findSignatureBlock(apk: RandomAccessFile, blockId: Int): SignatureInfo {
        val fileSize = apk.length()
        var entryCount = 0
        // Tries the comment-less case first, which reads only 22 bytes, and scans the full 64 KiB
        // comment range only if that fails.
        val eocdAndOffset: Pair<ByteBuffer, Long>? =
            if (fileSize < 22L) null else (findZipEocd(apk, 0) ?: findZipEocd(apk, 65535))
        if (eocdAndOffset == null) {
            throw SignatureNotFoundException("Not an APK file: ZIP End of Central Directory record not found")
        }
        val eocd = eocdAndOffset.first
        val eocdOffset = eocdAndOffset.second
        // Reads the 4 bytes 20 bytes before the EoCD; if they equal the ZIP64 locator marker, the
        // file is rejected.
        val zip64LocatorPosition = eocdOffset - 20L
        var isZip64 = false
        if (zip64LocatorPosition >= 0L) {
            apk.seek(zip64LocatorPosition)
            isZip64 = apk.readInt() == 1347094023
        }
        if (isZip64) {
            throw SignatureNotFoundException("ZIP64 APK not supported")
        }
        assertByteOrderLittleEndian(eocd)
        // Central directory offset and size are unsigned 32-bit fields at EoCD offsets 16 and 12,
        // widened to Long with a mask.
        val centralDirOffset = eocd.getInt(eocd.position() + 16).toLong() and 0xffffffffL
        if (centralDirOffset > eocdOffset) {
            throw SignatureNotFoundException(
                "ZIP Central Directory offset out of range: " + centralDirOffset
                        + ". ZIP End of Central Directory offset: " + eocdOffset
            )
        }
        assertByteOrderLittleEndian(eocd)
        // Offset plus size must land exactly on the EoCD, so no bytes may sit between the central
        // directory and the EoCD.
        if ((eocd.getInt(eocd.position() + 12).toLong() and 0xffffffffL) + centralDirOffset != eocdOffset) {
            throw SignatureNotFoundException("ZIP Central Directory is not immediately followed by End of Central Directory")
        }
        if (centralDirOffset < 32L) {
            throw SignatureNotFoundException("APK too small for APK Signing Block. ZIP Central Directory offset: $centralDirOffset")
        }
        // The 24-byte footer just before the central directory holds the block size (8 bytes) and
        // two 8-byte magic values that must both match.
        val footer = ByteBuffer.allocate(24)
        footer.order(ByteOrder.LITTLE_ENDIAN)
        apk.seek(centralDirOffset - footer.capacity())
        apk.readFully(footer.array(), footer.arrayOffset(), footer.capacity())
        if (footer.getLong(8) != 2334950737559900225L || footer.getLong(16) != 3617552046287187010L) {
            throw SignatureNotFoundException("No APK Signing Block before ZIP Central Directory")
        }
        val blockSizeInFooter = footer.getLong(0)
        // The size must be at least the footer length and small enough that the total with the
        // leading size field still fits in an int.
        if (blockSizeInFooter < footer.capacity() || blockSizeInFooter > 2147483639L) {
            throw SignatureNotFoundException("APK Signing Block size out of range: $blockSizeInFooter")
        }
        // The stored size leaves out the leading 8-byte size field: a footer size of 1000 gives a
        // 1008-byte block starting 1008 bytes before the central directory.
        val totalSize = (8L + blockSizeInFooter).toInt()
        val apkSigningBlockOffset = centralDirOffset - totalSize
        if (apkSigningBlockOffset < 0L) {
            throw SignatureNotFoundException("APK Signing Block offset out of range: $apkSigningBlockOffset")
        }
        val apkSigningBlock = ByteBuffer.allocate(totalSize)
        apkSigningBlock.order(ByteOrder.LITTLE_ENDIAN)
        apk.seek(apkSigningBlockOffset)
        apk.readFully(apkSigningBlock.array(), apkSigningBlock.arrayOffset(), apkSigningBlock.capacity())
        // The size at the start of the block must repeat the one in the footer.
        val blockSizeInHeader = apkSigningBlock.getLong(0)
        if (blockSizeInHeader != blockSizeInFooter) {
            throw SignatureNotFoundException(
                "APK Signing Block sizes in header and footer do not match: " + blockSizeInHeader + "" + blockSizeInFooter
            )
        }
        if (apkSigningBlock.order() != ByteOrder.LITTLE_ENDIAN) {
            throw IllegalArgumentException("ByteBuffer byte order must be little endian")
        }
        val end = apkSigningBlock.capacity() - 24
        if (end < 8) {
            throw IllegalArgumentException("end < start: $end < 8")
        }
        val capacity = apkSigningBlock.capacity()
        if (end > apkSigningBlock.capacity()) {
            throw IllegalArgumentException("end > capacity: $end > $capacity")
        }
        val originalLimit = apkSigningBlock.limit()
        val originalPosition = apkSigningBlock.position()
        val pairs: ByteBuffer
        try {
            // The ID/value pairs sit between the leading size field and the footer: for a
            // 1008-byte block that is bytes 8..984. The buffer's position and limit are restored
            // afterwards.
            apkSigningBlock.position(0)
            apkSigningBlock.limit(end)
            apkSigningBlock.position(8)
            pairs = apkSigningBlock.slice()
            pairs.order(apkSigningBlock.order())
        } finally {
            apkSigningBlock.position(0)
            apkSigningBlock.limit(originalLimit)
            apkSigningBlock.position(originalPosition)
        }
        while (pairs.hasRemaining()) {
            entryCount++
            if (pairs.remaining() < 8) {
                throw SignatureNotFoundException("Insufficient data to read size of APK Signing Block entry #$entryCount")
            }
            // Each pair is an 8-byte length followed by a 4-byte ID and a value; the length counts
            // the ID, so it must be at least 4 and must fit in what remains.
            val lenLong = pairs.getLong()
            if (lenLong < 4L || lenLong > 2147483647L) {
                throw SignatureNotFoundException("APK Signing Block entry #$entryCount size out of range: $lenLong")
            }
            val len = lenLong.toInt()
            // The next entry's position is computed before the ID is read, so a non-matching entry
            // is skipped whatever its value holds.
            val nextEntryPos = pairs.position() + len
            if (len > pairs.remaining()) {
                throw SignatureNotFoundException(
                    "APK Signing Block entry #" + entryCount + " size out of range: " + len + ", available: "
                            + pairs.remaining()
                )
            }
            // The returned value excludes the 4-byte ID; the first entry with a matching ID wins.
            if (pairs.getInt() == blockId) {
                return SignatureInfo(sliceBuffer(pairs, len - 4), apkSigningBlockOffset, centralDirOffset, eocdOffset, eocd)
            }
            pairs.position(nextEntryPos)
        }
        throw SignatureNotFoundException("No block with ID $blockId in APK Signing Block.")
    }

    /**
     * Verifies every v2 signer, requires at least one signer and one content digest, checks the
     * digests against the file and returns each signer's certificates plus the verity root hash
     * when a verity digest exists. Every parse or verification failure is rethrown as
     * SecurityException naming the signer.
     */
    fun verifyV2Signers(apk: RandomAccessFile, signatureInfo: SignatureInfo): V2VerifyResult {
        var signerCount = 0
        val contentDigests: MutableMap<Int, ByteArray?> = ArrayMap()
        val signerInfos: MutableList<Array<X509Certificate>> = ArrayList()

        val certFactory: CertificateFactory = try {
            CertificateFactory.getInstance("")
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to obtain X.509 CertificateFactory", e)
        }
        // Reading advances the position of signatureInfo.signatureBlock, so one SignatureInfo can
        // be walked only once.
        val signerBlocks: ByteBuffer = try {
            readLengthPrefixed(signatureInfo.signatureBlock)
        } catch (e: IOException) {
            throw SecurityException("Failed to read list of signers", e)
        }
        // Each signer adds its digest to contentDigests; signers that use the same digest kind
        // must agree, which verifyV2Signer enforces.
        while (signerBlocks.hasRemaining()) {
            signerCount++
            try {
                val signer = readLengthPrefixed(signerBlocks)
                val certs = verifyV2Signer(
                    signer, contentDigests, certFactory)
                signerInfos.add(certs)
            } catch (e: IOException) {
                throw SecurityException("Failed to parse/verify signer #$signerCount block", e)
            } catch (e: BufferUnderflowException) {
                throw SecurityException("Failed to parse/verify signer #$signerCount block", e)
            } catch (e: SecurityException) {
                throw SecurityException("Failed to parse/verify signer #$signerCount block", e)
            }
        }
        if (signerCount <= 0) {
            throw SecurityException("No signers found")
        }
        if (contentDigests.isEmpty()) {
            throw SecurityException("No content digests found")
        }

        // Content checks run only after all signers have been parsed, so the file is hashed once
        // for the union of their digest kinds.
        verifyContentDigests(contentDigests, apk, signatureInfo)

        var verityRootHash: ByteArray? = null
        if (contentDigests.containsKey(CONTENT_DIGEST_VERITY_CHUNKED_SHA256)) {
            verityRootHash =
                verifyVerityDigest(contentDigests[CONTENT_DIGEST_VERITY_CHUNKED_SHA256]!!, apk.length(), signatureInfo)
        }

        return V2VerifyResult(signerInfos.toTypedArray(), verityRootHash)
    }

    /**
     * Parses one signer (signed data, signatures, public key), verifies the strongest supported
     * signature over the signed data, records the matching content digest in contentDigests and
     * returns the certificate chain. Unsupported signature IDs are kept for the later consistency
     * check but are not used.
     */
    fun verifyV2Signer(
        signerBlock: ByteBuffer,
        contentDigests: MutableMap<Int, ByteArray?>,
        certFactory: CertificateFactory
    ): Array<X509Certificate> {
        val signedData = readLengthPrefixed(signerBlock)
        val signatures = readLengthPrefixed(signerBlock)
        val publicKeyBytes = readLengthPrefixedBytes(signerBlock)

        // Parse the signatures block and identify supported signatures
        var signatureCount = 0
        var bestSigAlgorithm = -1
        val signatureAlgorithms = ArrayList<Int>()
        var bestSigAlgorithmSignatureBytes: ByteArray? = null
        // Each record is a 4-byte algorithm ID followed by length-prefixed signature bytes, hence
        // the 8-byte minimum.
        while (signatures.hasRemaining()) {
            signatureCount++
            try {
                val signature = readLengthPrefixed(signatures)
                if (signature.remaining() < 8) {
                    throw SecurityException("Signature record too short")
                }
                val sigAlgorithm = signature.int
                signatureAlgorithms.add(sigAlgorithm)
                if (!isSupportedSignatureAlgorithm(sigAlgorithm)) {
                    continue
                }
                // Keeps the first record with the strongest digest: records for RSA PKCS#1 SHA-256
                // then RSA PKCS#1 SHA-512 select SHA-512; an equal-strength later record does not
                // replace it.
                if (bestSigAlgorithm == -1
                    || compareDigestAlgorithms(sigAlgorithm, bestSigAlgorithm) > 0) {
                    bestSigAlgorithmSignatureBytes = readLengthPrefixedBytes(signature)
                    bestSigAlgorithm = sigAlgorithm
                }
            } catch (e: IOException) {
                throw SecurityException("Failed to parse signature record #$signatureCount", e)
            } catch (e: BufferUnderflowException) {
                throw SecurityException("Failed to parse signature record #$signatureCount", e)
            }
        }
        if (bestSigAlgorithm == -1) {
            if (signatureCount == 0) {
                throw SecurityException("No signatures found")
            } else {
                throw SecurityException("No supported signatures found")
            }
        }

        // Verify the top-level signature over signed data using the strongest supported algorithm.
        val keyAlgorithm = getSignatureAlgorithmJcaKeyAlgorithm(bestSigAlgorithm)
        val sigAlgAndParams = getSignatureAlgorithmJcaSignatureAlgorithm(bestSigAlgorithm)
        val jcaSignatureAlgorithm = sigAlgAndParams.first
        val jcaSignatureAlgorithmParams = sigAlgAndParams.second

        val verified: Boolean
        try {
            // The public key is decoded from the signer's X.509 SubjectPublicKeyInfo bytes; each
            // JCA failure is rethrown as SecurityException.
            val publicKey = KeyFactory.getInstance(keyAlgorithm)
                .generatePublic(X509EncodedKeySpec(publicKeyBytes))
            val sig = java.security.Signature.getInstance(jcaSignatureAlgorithm)
            sig.initVerify(publicKey)
            if (jcaSignatureAlgorithmParams != null) {
                sig.setParameter(jcaSignatureAlgorithmParams)
            }
            sig.update(signedData)
            verified = sig.verify(bestSigAlgorithmSignatureBytes)
        } catch (e: NoSuchAlgorithmException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: InvalidKeySpecException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: InvalidKeyException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: SignatureException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        }
        if (!verified) {
            throw SecurityException("$jcaSignatureAlgorithm signature did not verify")
        }

        // Signature over signedData has verified.
        signedData.clear()
        // Verification consumed signedData, so clear() resets position and limit to let parsing
        // start again from its first field.
        val digests = readLengthPrefixed(signedData)
        val digestAlgorithms: MutableList<Int> =
            ArrayList()
        var globalContentDigest: ByteArray? = null
        var digestCount = 0
        while (digests.hasRemaining()) {
            digestCount++
            try {
                val digest = readLengthPrefixed(digests)
                if (digest.remaining() < 8) {
                    throw IOException("Record too short")
                }
                val sigAlgorithm = digest.int
                digestAlgorithms.add(sigAlgorithm)
                if (sigAlgorithm == bestSigAlgorithm) {
                    globalContentDigest = readLengthPrefixedBytes(digest)
                }
            } catch (e: IOException) {
                throw IOException("Failed to parse digest record #$digestCount", e)
            } catch (e: BufferUnderflowException) {
                throw IOException("Failed to parse digest record #$digestCount", e)
            }
        }
        // The algorithm IDs of the digest records must equal those of the signature records in the
        // same order.
        if (signatureAlgorithms != digestAlgorithms) {
            throw SecurityException(
                "Signature algorithms don't match between digests and signatures records")
        }
        val digestAlgorithm = getContentDigestAlgorithm(bestSigAlgorithm)
        // put returns the digest stored by an earlier signer for the same kind; a different value
        // means the signers disagree about the content.
        val previousSignerDigest = contentDigests.put(digestAlgorithm, globalContentDigest)
        if (previousSignerDigest != null && !MessageDigest.isEqual(
                previousSignerDigest,
                globalContentDigest
            )
        ) {
            throw SecurityException(
                contentDigestName(digestAlgorithm)
                        + " contents digest does not match the digest specified by a preceding signer")
        }

        // Parse the certificates block
        val certificates = readLengthPrefixed(signedData)
        val signerCerts: MutableList<X509Certificate> =
            ArrayList()
        var certificateCount = 0
        while (certificates.hasRemaining()) {
            certificateCount++
            val encodedCert = readLengthPrefixedBytes(certificates)
            val certificate: X509Certificate = try {
                certFactory.generateCertificate(ByteArrayInputStream(encodedCert)) as X509Certificate
            } catch (e: CertificateException) {
                throw SecurityException("Failed to decode certificate #$certificateCount", e)
            }
            signerCerts.add(VerbatimX509Certificate(certificate, encodedCert))
        }

        if (signerCerts.isEmpty()) {
            throw SecurityException("No certificates listed")
        }
        // The first certificate is the signing certificate, and its encoded public key must be
        // byte-identical to the key in the signer record.
        val signerCertificate = signerCerts[0]
        if (!Arrays.equals(publicKeyBytes, signerCertificate.publicKey.encoded)) {
            throw SecurityException("Public key mismatch between certificate and signature record")
        }

        // Additional attributes: reject a v2 block that claims a v3 signature which is missing
        val additionalAttrs = readLengthPrefixed(signedData)
        while (additionalAttrs.hasRemaining()) {
            val attr = readLengthPrefixed(additionalAttrs)
            if (attr.remaining() < 4) {
                throw IOException(
                    "Remaining buffer too short to contain additional attribute ID. Remaining: "
                            + attr.remaining()
                )
            }
            val id = attr.int
            when (id) {
                STRIPPING_PROTECTION_ATTR_ID -> {
                    if (attr.remaining() < 4) {
                        throw IOException(
                            "V2 Signature Scheme Stripping Protection Attribute  value too small."
                                    + " Expected 4 bytes, but found " + attr.remaining()
                        )
                    }
                    val stripProtValue = attr.int
                    // A stripping-protection value naming scheme v3 in a v2 block is rejected here
                    // because the path that reaches this code is the v2 path.
                    if (stripProtValue == SIGNATURE_SCHEME_V3_ID) {
                        throw SecurityException(
                            "V2 signature indicates APK is signed using APK Signature Scheme v3,"
                                    + " but none was found. Signature stripped?")
                    }
                }
            }
        }

        return signerCerts.toTypedArray()
    }

    /**
     * Thin okio wrappers used by unzip to buffer sinks and sources and to open a file sink.
     */
    fun toBufferedSink(sink: Sink): BufferedSink {
        return sink.buffer()
    }

    fun toBufferedSource(source: Source): BufferedSource {
        return source.buffer()
    }

    fun toGzip(source: Source): GzipSource {
        return GzipSource(source)
    }

    fun toSink(file: File): Sink {
        return file.sink()
    }

    /**
     * Decompresses the whole gzip payload into memory; malformed input throws IOException from
     * okio.
     */
    fun unGzip(bytes: ByteArray): ByteArray {
        val source = ByteArrayInputStream(bytes).source()
        val bufferedSource = GzipSource(source).buffer()
        val result = bufferedSource.readByteArray()
        bufferedSource.close()
        return result
    }

    /**
     * Calls tagHandler for each field tag until nextTag reports the end with -1, then closes the
     * message and returns an empty ByteString. The handler must read or skip each field's value,
     * as ProtoReader expects before the next tag; its return value is ignored.
     */
    fun forEachTag(reader: ProtoReader, tagHandler: (Int) -> Any): ByteString {
        val token = reader.beginMessage()
        while (true) {
            val tag = reader.nextTag()
            if (tag == -1) {
                reader.endMessage(token)
                return ByteString.EMPTY
            }
            tagHandler(tag)
        }
    }

    /**
     * Extracts every entry into unZipDir and returns true, even when some entries were skipped by
     * the path check. Each file entry is read fully into memory before writing. Any exception
     * reports state -7 and the failure to the callback and returns false, leaving already written
     * files in place.
     */
    fun unzip(zipFile: File, unZipDir: File, callback: UpdateStateCallback?): Boolean {
        try {
            ZipFile(zipFile).use { file ->
                val entries = file.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    file.getInputStream(entry).source().use { source ->
                        val outFile = File(unZipDir.absolutePath + File.separator + entry.name)
                        // Only write entries that stay inside the target directory (the separator keeps
                        // out a sibling whose name starts with the directory's)
                        if (outFile.canonicalPath.startsWith(unZipDir.canonicalPath + File.separator)) {
                            if (entry.isDirectory) {
                                outFile.mkdirs()
                            } else {
                                outFile.parentFile?.mkdirs()
                                toBufferedSink(toSink(outFile)).use { sink ->
                                    sink.write(toBufferedSource(source).readByteArray())
                                    sink.flush()
                                }
                            }
                        }
                    }
                }
            }
            return true
        } catch (e: Exception) {
            if (callback != null) {
                callback.onState(-7, null)
            }
            if (callback != null) {
                callback.onFailure(e)
            }
            return false
        }
    }

    /**
     * True when every element of values occurs in array, by identity or equals; two nulls match
     * through the identity test. Empty values return true, and duplicates in values need only one
     * match. array must be non-null whenever values is non-empty.
     */
    fun <T> containsAll(array: Array<T>?, values: Array<T>): Boolean {
        for (value in values) {
            var found = false
            for (element in array!!) {
                if (element === value || element != null && element == value) {
                    found = true
                    break
                }
            }
            if (!found) {
                return false
            }
        }
        return true
    }

    /**
     * Opens the file, extracts the v2 block and verifies it; use closes the file whether
     * verification succeeds or throws.
     */
    fun verifyApkV2(filename: String): V2VerifyResult {
        RandomAccessFile(filename, "").use { apk ->
            val signatureInfo = findSignatureBlock(apk,
                APK_SIGNATURE_SCHEME_V2_BLOCK_ID
            )
            return verifyV2Signers(apk, signatureInfo)
        }
    }

    /**
     * Same flow as verifyV2Signers, but v3 permits exactly one signer and returns that signer with
     * any proof-of-rotation lineage. A second signer, none at all, or no content digest throws
     * SecurityException.
     */
    fun verifyV3Signers(apk: RandomAccessFile, signatureInfo: SignatureInfo): VerifiedSigner {
        var signerCount = 0
        val contentDigests: MutableMap<Int, ByteArray?> =
            ArrayMap()
        var signerInfo: VerifiedSigner? = null
        val certFactory: CertificateFactory = try {
            CertificateFactory.getInstance("")
        } catch (e: CertificateException) {
            throw RuntimeException("Failed to obtain X.509 CertificateFactory", e)
        }
        val signerBlocks: ByteBuffer = try {
            readLengthPrefixed(signatureInfo.signatureBlock)
        } catch (e: IOException) {
            throw SecurityException("Failed to read list of signers", e)
        }
        while (signerBlocks.hasRemaining()) {
            try {
                val signer = readLengthPrefixed(signerBlocks)
                signerInfo = parseV3Signer(
                    signer, contentDigests, certFactory)
                signerCount++
            } catch (e: IOException) {
                throw SecurityException("Failed to parse/verify signer #$signerCount block", e)
            } catch (e: BufferUnderflowException) {
                throw SecurityException("Failed to parse/verify signer #$signerCount block", e)
            } catch (e: SecurityException) {
                throw SecurityException("Failed to parse/verify signer #$signerCount block", e)
            }
        }
        if (signerCount <= 0 || signerInfo == null) {
            throw SecurityException("No signers found")
        } else if (signerCount != 1) {
            throw SecurityException(
                "APK Signature Scheme V3 only supports one signer: multiple signers found."
            )
        }
        if (contentDigests.isEmpty()) {
            throw SecurityException("No content digests found")
        }
        verifyContentDigests(contentDigests, apk, signatureInfo)

        // Checks that the verity entry's recorded size matches the file; the returned hash is not
        // used here.
        if (contentDigests.containsKey(CONTENT_DIGEST_VERITY_CHUNKED_SHA256)) {
            verifyVerityDigest(
                contentDigests[CONTENT_DIGEST_VERITY_CHUNKED_SHA256]!!,
                apk.length(),
                signatureInfo
            )
        }
        return signerInfo
    }

    /**
     * v3 counterpart of verifyApkV2: finds the v3 block, verifies it and closes the file.
     */
    fun verifyApkV3(filePath: String): VerifiedSigner {
        RandomAccessFile(filePath, "").use { apk ->
            val signatureInfo = findSignatureBlock(apk,
                APK_SIGNATURE_SCHEME_V3_BLOCK_ID
            )
            return verifyV3Signers(apk, signatureInfo)
        }
    }

    /**
     * Parses one v3 signer. Compared with v2 it has minimum and maximum SDK ints in the unsigned
     * part, which must match copies inside the signed data, and its attributes are checked for a
     * proof-of-rotation record.
     */
    fun parseV3Signer(
        signerBlock: ByteBuffer,
        contentDigests: MutableMap<Int, ByteArray?>, certFactory: CertificateFactory
    ): VerifiedSigner {
        val signedData = readLengthPrefixed(signerBlock)
        // These unsigned values sit between the signed data and the signatures; they are trusted
        // only after the signed copies below match.
        val parsedMinSdkVersion = signerBlock.int
        val parsedMaxSdkVersion = signerBlock.int
        val signatures = readLengthPrefixed(signerBlock)
        val publicKeyBytes = readLengthPrefixedBytes(signerBlock)

        // Parse the signatures block and identify supported signatures
        var signatureCount = 0
        var bestSigAlgorithm = -1
        val signatureAlgorithms: MutableList<Int> =
            ArrayList()
        var bestSigAlgorithmSignatureBytes: ByteArray? = null
        while (signatures.hasRemaining()) {
            signatureCount++
            try {
                val signature = readLengthPrefixed(signatures)
                if (signature.remaining() < 8) {
                    throw SecurityException("Signature record too short")
                }
                val sigAlgorithm = signature.int
                signatureAlgorithms.add(sigAlgorithm)
                if (!isSupportedSignatureAlgorithm(sigAlgorithm)) {
                    continue
                }
                if (bestSigAlgorithm == -1
                    || compareDigestAlgorithms(sigAlgorithm, bestSigAlgorithm) > 0) {
                    bestSigAlgorithmSignatureBytes = readLengthPrefixedBytes(signature)
                    bestSigAlgorithm = sigAlgorithm
                }
            } catch (e: IOException) {
                throw SecurityException("Failed to parse signature record #$signatureCount", e)
            } catch (e: BufferUnderflowException) {
                throw SecurityException("Failed to parse signature record #$signatureCount", e)
            }
        }
        if (bestSigAlgorithm == -1) {
            if (signatureCount == 0) {
                throw SecurityException("No signatures found")
            } else {
                throw SecurityException("No supported signatures found")
            }
        }

        // Verify signature over signedData using the strongest algorithm.
        val keyAlgorithm = getSignatureAlgorithmJcaKeyAlgorithm(bestSigAlgorithm)
        val sigAlgAndParams = getSignatureAlgorithmJcaSignatureAlgorithm(bestSigAlgorithm)
        val jcaSignatureAlgorithm = sigAlgAndParams.first
        val jcaSignatureAlgorithmParams = sigAlgAndParams.second

        val verified: Boolean
        try {
            val publicKey = KeyFactory.getInstance(keyAlgorithm)
                .generatePublic(X509EncodedKeySpec(publicKeyBytes))
            val sig = java.security.Signature.getInstance(jcaSignatureAlgorithm)
            sig.initVerify(publicKey)
            if (jcaSignatureAlgorithmParams != null) {
                sig.setParameter(jcaSignatureAlgorithmParams)
            }
            sig.update(signedData)
            verified = sig.verify(bestSigAlgorithmSignatureBytes)
        } catch (e: NoSuchAlgorithmException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: InvalidKeySpecException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: InvalidKeyException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: InvalidAlgorithmParameterException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        } catch (e: SignatureException) {
            throw SecurityException("Failed to verify $jcaSignatureAlgorithm signature", e)
        }
        if (!verified) {
            throw SecurityException("$jcaSignatureAlgorithm signature did not verify")
        }

        // Signature over signedData has verified.
        signedData.clear()
        val digests = readLengthPrefixed(signedData)
        val digestAlgorithms: MutableList<Int> =
            ArrayList()
        var globalContentDigest: ByteArray? = null
        var digestCount = 0
        while (digests.hasRemaining()) {
            digestCount++
            try {
                val digest = readLengthPrefixed(digests)
                if (digest.remaining() < 8) {
                    throw IOException("Record too short")
                }
                val sigAlgorithm = digest.int
                digestAlgorithms.add(sigAlgorithm)
                if (sigAlgorithm == bestSigAlgorithm) {
                    globalContentDigest = readLengthPrefixedBytes(digest)
                }
            } catch (e: IOException) {
                throw IOException("Failed to parse digest record #$digestCount", e)
            } catch (e: BufferUnderflowException) {
                throw IOException("Failed to parse digest record #$digestCount", e)
            }
        }
        if (signatureAlgorithms != digestAlgorithms) {
            throw SecurityException(
                "Signature algorithms don't match between digests and signatures records")
        }
        val digestAlgorithm = getContentDigestAlgorithm(bestSigAlgorithm)
        val previousSignerDigest = contentDigests.put(digestAlgorithm, globalContentDigest)
        if (previousSignerDigest != null && !MessageDigest.isEqual(
                previousSignerDigest,
                globalContentDigest
            )
        ) {
            throw SecurityException(
                contentDigestName(digestAlgorithm)
                        + " contents digest does not match the digest specified by a preceding signer")
        }

        // Parse the certificates block
        val certificates = readLengthPrefixed(signedData)
        val certChain = ArrayList<X509Certificate>()
        var certificateCount = 0
        while (certificates.hasRemaining()) {
            certificateCount++
            val encodedCert = readLengthPrefixedBytes(certificates)
            val certificate: X509Certificate = try {
                certFactory.generateCertificate(ByteArrayInputStream(encodedCert)) as X509Certificate
            } catch (e: CertificateException) {
                throw SecurityException("Failed to decode certificate #$certificateCount", e)
            }
            certChain.add(VerbatimX509Certificate(certificate, encodedCert))
        }

        if (certChain.isEmpty()) {
            throw SecurityException("No certificates listed")
        }
        val signerCertificate = certChain[0]
        if (!Arrays.equals(publicKeyBytes, signerCertificate.publicKey.encoded)) {
            throw SecurityException("Public key mismatch between certificate and signature record")
        }
        // After the certificates, the signed data holds the same two SDK ints; a mismatch means
        // the unsigned values were altered.
        if (signedData.int != parsedMinSdkVersion) {
            throw SecurityException("minSdkVersion mismatch between signed and unsigned in v3 signer block.")
        }
        if (signedData.int != parsedMaxSdkVersion) {
            throw SecurityException("maxSdkVersion mismatch between signed and unsigned in v3 signer block.")
        }
        // The attributes follow the SDK ints, so they must be read last.
        return verifyAdditionalAttributes(readLengthPrefixed(signedData), certChain, certFactory)
    }

    /**
     * Scans the attributes for a single proof-of-rotation record, verifies its certificate lineage
     * and returns the signer's certificates with that lineage, or with null when no such record
     * exists. Other attribute IDs are skipped and a second proof-of-rotation record is rejected.
     */
    fun verifyAdditionalAttributes(
        attrs: ByteBuffer,
        certs: List<X509Certificate>,
        certFactory: CertificateFactory
    ): VerifiedSigner {
        val certificates = certs.toTypedArray()
        var proofOfRotation: VerifiedProofOfRotation? = null
        while (attrs.hasRemaining()) {
            val attr = readLengthPrefixed(attrs)
            if (attr.remaining() < 4) {
                throw IOException(
                    "Remaining buffer too short to contain additional attribute ID. Remaining: "
                            + attr.remaining()
                )
            }
            // Non-matching attributes are skipped; the rest of their bytes is not read.
            if (attr.int != PROOF_OF_ROTATION_ATTR_ID) {
                continue
            }
            if (proofOfRotation != null) {
                throw SecurityException("Encountered multiple Proof-of-rotation records when verifying APK Signature Scheme v3 signature")
            }
            val porCerts = ArrayList<X509Certificate>()
            val porFlags = ArrayList<Int>()
            var certCount = 0
            try {
                // A leading 4-byte field of the record is read and not used.
                attr.int
                val seenCerts = HashSet<X509Certificate>()
                var lastCert: X509Certificate? = null
                var lastSigAlgorithm = -1
                // Each node is signed with the key of the previous certificate in the lineage
                while (attr.hasRemaining()) {
                    certCount++
                    val nodeBytes = readLengthPrefixed(attr)
                    val nodeSignedData = readLengthPrefixed(nodeBytes)
                    val flags = nodeBytes.int
                    val sigAlgorithm = nodeBytes.int
                    val signature = readLengthPrefixedBytes(nodeBytes)
                    // Each node after the first is checked with the previous node's public key and
                    // signature algorithm; the first node carries no check.
                    if (lastCert != null) {
                        val sigAlgAndParams = getSignatureAlgorithmJcaSignatureAlgorithm(lastSigAlgorithm)
                        val publicKey = lastCert.publicKey
                        val sig = java.security.Signature.getInstance(sigAlgAndParams.first)
                        sig.initVerify(publicKey)
                        val params = sigAlgAndParams.second
                        if (params != null) {
                            sig.setParameter(params)
                        }
                        sig.update(nodeSignedData)
                        if (!sig.verify(signature)) {
                            throw SecurityException(
                                "Unable to verify signature of certificate #"
                                        + certCount + " using " + sigAlgAndParams.first
                                        + " when verifying Proof-of-rotation record"
                            )
                        }
                    }
                    // Rewinding lets the certificate and its signed algorithm ID be read from the
                    // same bytes whose signature was just checked.
                    nodeSignedData.rewind()
                    val encodedCert = readLengthPrefixedBytes(nodeSignedData)
                    val signedSigAlgorithm = nodeSignedData.int
                    // The algorithm ID inside this node's signed data must equal the algorithm the
                    // previous node declared, so the signer cannot swap algorithms between nodes.
                    if (lastCert != null && lastSigAlgorithm != signedSigAlgorithm) {
                        throw SecurityException(
                            "Signing algorithm ID mismatch for certificate #"
                                    + certCount + " when verifying Proof-of-rotation record"
                        )
                    }
                    val decodedCert = certFactory.generateCertificate(ByteArrayInputStream(encodedCert)) as X509Certificate
                    lastCert = VerbatimX509Certificate(decodedCert, encodedCert)
                    // Duplicate detection relies on certificate equality, which rejects a lineage
                    // that revisits a certificate such as A, B, A.
                    if (seenCerts.contains(lastCert)) {
                        throw SecurityException(
                            "Encountered duplicate entries in Proof-of-rotation record at certificate #"
                                    + certCount + ".  All signing certificates should be unique"
                        )
                    }
                    seenCerts.add(lastCert)
                    porCerts.add(lastCert)
                    porFlags.add(flags)
                    lastSigAlgorithm = sigAlgorithm
                }
            } catch (e: IOException) {
                throw IOException("Failed to parse Proof-of-rotation record", e)
            } catch (e: BufferUnderflowException) {
                throw IOException("Failed to parse Proof-of-rotation record", e)
            } catch (e: NoSuchAlgorithmException) {
                throw SecurityException(
                    "Failed to verify signature over signed data for certificate #" + certCount
                            + " when verifying Proof-of-rotation record", e
                )
            } catch (e: InvalidKeyException) {
                throw SecurityException(
                    "Failed to verify signature over signed data for certificate #" + certCount
                            + " when verifying Proof-of-rotation record", e
                )
            } catch (e: InvalidAlgorithmParameterException) {
                throw SecurityException(
                    "Failed to verify signature over signed data for certificate #" + certCount
                            + " when verifying Proof-of-rotation record", e
                )
            } catch (e: SignatureException) {
                throw SecurityException(
                    "Failed to verify signature over signed data for certificate #" + certCount
                            + " when verifying Proof-of-rotation record", e
                )
            } catch (e: CertificateException) {
                throw SecurityException(
                    "Failed to decode certificate #" + certCount
                            + " when verifying Proof-of-rotation record", e
                )
            }
            proofOfRotation = VerifiedProofOfRotation(porCerts, porFlags)
            try {
                // The lineage must end with the APK signing certificate (the first certificate of
                // the chain), compared by encoded bytes.
                if (porCerts.size > 0) {
                    val lineage = proofOfRotation.certs
                    if (!Arrays.equals(lineage[lineage.size - 1].encoded, certificates[0].encoded)) {
                        throw SecurityException("Terminal certificate in Proof-of-rotation record does not match APK signing certificate")
                    }
                }
            } catch (e: CertificateEncodingException) {
                throw SecurityException(
                    "Failed to encode certificate when comparing Proof-of-rotation record and signing certificate",
                    e
                )
            }
        }
        return VerifiedSigner(certificates, proofOfRotation)
    }

    /**
     * Signature IDs accepted when picking the strongest record; any other ID is skipped rather
     * than rejected.
     */
    private fun isSupportedSignatureAlgorithm(sigAlgorithm: Int): Boolean {
        return when (sigAlgorithm) {
            SIGNATURE_RSA_PSS_WITH_SHA256, SIGNATURE_RSA_PSS_WITH_SHA512, SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA256, SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA512, SIGNATURE_ECDSA_WITH_SHA256, SIGNATURE_ECDSA_WITH_SHA512, SIGNATURE_DSA_WITH_SHA256, SIGNATURE_VERITY_RSA_PKCS1_V1_5_WITH_SHA256, SIGNATURE_VERITY_ECDSA_WITH_SHA256, SIGNATURE_VERITY_DSA_WITH_SHA256 -> true
            else -> false
        }
    }

    /**
     * Signature algorithm IDs as stored in signature and digest records; 0x01xx are RSA, 0x02xx
     * ECDSA, 0x03xx DSA, and 0x04xx the verity variants.
     */
    private const val SIGNATURE_RSA_PSS_WITH_SHA256 = 0x0101
    private const val SIGNATURE_RSA_PSS_WITH_SHA512 = 0x0102
    private const val SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA256 = 0x0103
    private const val SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA512 = 0x0104
    private const val SIGNATURE_ECDSA_WITH_SHA256 = 0x0201
    private const val SIGNATURE_ECDSA_WITH_SHA512 = 0x0202
    private const val SIGNATURE_DSA_WITH_SHA256 = 0x0301
    private const val SIGNATURE_VERITY_RSA_PKCS1_V1_5_WITH_SHA256 = 0x0421
    private const val SIGNATURE_VERITY_ECDSA_WITH_SHA256 = 0x0423
    private const val SIGNATURE_VERITY_DSA_WITH_SHA256 = 0x0425

    /**
     * Maps a signature ID to the KeyFactory algorithm used to decode the signer's public key; DSA
     * and RSA IDs map to those names, and unknown IDs throw with the ID in hex.
     */
    fun getSignatureAlgorithmJcaKeyAlgorithm(sigAlgorithm: Int): String {
        return when (sigAlgorithm) {
            SIGNATURE_ECDSA_WITH_SHA256, SIGNATURE_ECDSA_WITH_SHA512 -> ""
            SIGNATURE_DSA_WITH_SHA256 -> "DSA"
            SIGNATURE_VERITY_RSA_PKCS1_V1_5_WITH_SHA256, SIGNATURE_RSA_PSS_WITH_SHA256, SIGNATURE_RSA_PSS_WITH_SHA512, SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA256, SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA512 -> "RSA"
            SIGNATURE_VERITY_ECDSA_WITH_SHA256 -> ""
            SIGNATURE_VERITY_DSA_WITH_SHA256 -> "DSA"
            else -> throw IllegalArgumentException(
                "Unknown signature algorithm: 0x" + java.lang.Long.toHexString(sigAlgorithm.toLong())
            )
        }
    }

    /**
     * Returns the JCA signature algorithm name and parameters for a signature ID. Only the PSS
     * variants carry parameters; unknown IDs throw.
     */
    fun getSignatureAlgorithmJcaSignatureAlgorithm(sigAlgorithm: Int): Pair<String, AlgorithmParameterSpec?> {
        return when (sigAlgorithm) {
            SIGNATURE_ECDSA_WITH_SHA256, SIGNATURE_VERITY_ECDSA_WITH_SHA256 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            SIGNATURE_ECDSA_WITH_SHA512 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            SIGNATURE_DSA_WITH_SHA256 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            SIGNATURE_VERITY_RSA_PKCS1_V1_5_WITH_SHA256 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            SIGNATURE_VERITY_DSA_WITH_SHA256 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            // PSS parameters use the same hash for message and MGF1, a salt equal to the hash
            // length (32 bytes for SHA-256, 64 for SHA-512) and trailer field 1.
            SIGNATURE_RSA_PSS_WITH_SHA256 -> Pair.create<String, AlgorithmParameterSpec?>(
                "",
                PSSParameterSpec("SHA-256", "", MGF1ParameterSpec.SHA256, 32, 1)
            )
            SIGNATURE_RSA_PSS_WITH_SHA512 -> Pair.create<String, AlgorithmParameterSpec?>(
                "",
                PSSParameterSpec("SHA-512", "", MGF1ParameterSpec.SHA512, 64, 1)
            )
            SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA256 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA512 -> Pair.create<String, AlgorithmParameterSpec?>("", null)
            else -> throw IllegalArgumentException(
                "Unknown signature algorithm: 0x" + java.lang.Long.toHexString(sigAlgorithm.toLong())
            )
        }
    }

    /**
     * Maps a signature ID to its content digest kind: SHA-256 based IDs to chunked SHA-256,
     * SHA-512 based IDs to chunked SHA-512, and all verity IDs to verity SHA-256.
     */
    fun getContentDigestAlgorithm(sigAlgorithm: Int): Int {
        return when (sigAlgorithm) {
            SIGNATURE_ECDSA_WITH_SHA256 -> CONTENT_DIGEST_CHUNKED_SHA256
            SIGNATURE_ECDSA_WITH_SHA512 -> CONTENT_DIGEST_CHUNKED_SHA512
            SIGNATURE_DSA_WITH_SHA256 -> CONTENT_DIGEST_CHUNKED_SHA256
            SIGNATURE_VERITY_RSA_PKCS1_V1_5_WITH_SHA256, SIGNATURE_VERITY_ECDSA_WITH_SHA256, SIGNATURE_VERITY_DSA_WITH_SHA256 -> CONTENT_DIGEST_VERITY_CHUNKED_SHA256
            SIGNATURE_RSA_PSS_WITH_SHA256, SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA256 -> CONTENT_DIGEST_CHUNKED_SHA256
            SIGNATURE_RSA_PSS_WITH_SHA512, SIGNATURE_RSA_PKCS1_V1_5_WITH_SHA512 -> CONTENT_DIGEST_CHUNKED_SHA512
            else -> throw IllegalArgumentException(
                "Unknown signature algorithm: 0x" + java.lang.Long.toHexString(sigAlgorithm.toLong())
            )
        }
    }

    /**
     * Both SHA-256 kinds use the same MessageDigest algorithm; they differ only in how the digest
     * is built over the file.
     */
    fun contentDigestName(digestAlgorithm: Int): String {
        return when (digestAlgorithm) {
            CONTENT_DIGEST_CHUNKED_SHA256, CONTENT_DIGEST_VERITY_CHUNKED_SHA256 -> "SHA-256"
            CONTENT_DIGEST_CHUNKED_SHA512 -> "SHA-512"
            else -> throw IllegalArgumentException("Unknown content digest algorthm: $digestAlgorithm")
        }
    }

    /**
     * Digest length in bytes, used to size and index the per-chunk slots in computeChunkDigests.
     */
    fun digestOutputSize(digestAlgorithm: Int): Int {
        return when (digestAlgorithm) {
            CONTENT_DIGEST_CHUNKED_SHA256, CONTENT_DIGEST_VERITY_CHUNKED_SHA256 -> 32
            CONTENT_DIGEST_CHUNKED_SHA512 -> 64
            else -> throw IllegalArgumentException("Unknown content digest algorthm: $digestAlgorithm")
        }
    }

    // Writes the value little-endian into bytes 1..4, after the one-byte prefix.
    fun setLittleEndianInt(value: Int, bytes: ByteArray) {
        // Byte 0 is left alone: for 1048576 (0x00100000) bytes 1..4 become 00 00 10 00.
        bytes[1] = (value and 0xff).toByte()
        bytes[2] = (value ushr 8 and 0xff).toByte()
        bytes[3] = (value ushr 16 and 0xff).toByte()
        bytes[4] = (value ushr 24 and 0xff).toByte()
    }

    /**
     * Reads a 4-byte length and returns a slice of that many following bytes, moving buf past
     * them; byte order is the buffer's own, little-endian for the signing block buffers.
     */
    fun readLengthPrefixed(buf: ByteBuffer): ByteBuffer {
        if (buf.remaining() < 4) {
            throw IOException(
                "Remaining buffer too short to contain length of length-prefixed field."
                        + " Remaining: " + buf.remaining()
            )
        }
        val len = buf.int
        // A negative length throws IllegalArgumentException, while a length longer than what
        // remains throws IOException.
        return if (len < 0) {
            throw IllegalArgumentException("Negative length")
        } else if (len > buf.remaining()) {
            throw IOException(
                "Length-prefixed field longer than remaining buffer."
                        + " Field length: " + len + ", remaining: " + buf.remaining()
            )
        } else {
            sliceBuffer(buf, len)
        }
    }

    /**
     * Reads a 4-byte length and copies that many bytes out, advancing buf. With fewer than 4 bytes
     * left, getInt throws BufferUnderflowException.
     */
    fun readLengthPrefixedBytes(buf: ByteBuffer): ByteArray {
        val len = buf.int
        if (len < 0) {
            throw IOException("Negative length")
        }
        if (len > buf.remaining()) {
            throw IOException(
                "Underflow while reading length-prefixed value. Length: " + len + ", available: "
                        + buf.remaining()
            )
        }
        val bytes = ByteArray(len)
        buf.get(bytes)
        return bytes
    }

    /**
     * Returns a view of the next size bytes with the same byte order and advances buffer past
     * them; its limit is restored afterwards. From position 10 with size 20 the slice covers
     * 10..30 and position becomes 30.
     */
    fun sliceBuffer(buffer: ByteBuffer, size: Int): ByteBuffer {
        require(size >= 0) { "size: $size" }
        val originalLimit = buffer.limit()
        val position = buffer.position()
        val limit = position + size
        // limit < position catches int overflow of position + size; going past the original limit
        // throws BufferUnderflowException.
        if (limit < position || limit > originalLimit) {
            throw BufferUnderflowException()
        }
        buffer.limit(limit)
        return try {
            val result = buffer.slice()
            result.order(buffer.order())
            buffer.position(limit)
            result
        } finally {
            buffer.limit(originalLimit)
        }
    }

    /**
     * Used before absolute multi-byte reads or writes whose meaning depends on little-endian
     * order.
     */
    fun assertByteOrderLittleEndian(buffer: ByteBuffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw IllegalArgumentException("ByteBuffer byte order must be little endian")
        }
    }

    /**
     * Finds the EoCD by reading an int at every offset from the last possible position back
     * through 64 KiB, and returns the central directory size and offset from the first match.
     * Unlike findZipEocd it does not check the comment length; no match throws ZipException.
     */
    fun findCentralDirectory(file: RandomAccessFile): CentralDirectory {
        var scanOffset = file.length() - 22L
        var stopOffset = 0L
        if (scanOffset < 0L) {
            throw ZipException("File too short to be a zip file: " + file.length())
        }
        val lowestOffset = scanOffset - 65536L
        if (lowestOffset >= 0L) {
            stopOffset = lowestOffset
        }
        // readInt is big-endian, so the signature is byte-reversed to match the little-endian
        // bytes in the file.
        val signature = Integer.reverseBytes(101010256)
        do {
            file.seek(scanOffset)
            if (file.readInt() == signature) {
                // Skips four 2-byte fields to reach the central directory size at offset 12 and
                // offset at 16.
                file.skipBytes(2)
                file.skipBytes(2)
                file.skipBytes(2)
                file.skipBytes(2)
                val centralDirectory = CentralDirectory()
                // Both fields are little-endian unsigned 32-bit values, reversed and masked into
                // Long.
                centralDirectory.size = Integer.reverseBytes(file.readInt()).toLong() and 0xffffffffL
                centralDirectory.offset = Integer.reverseBytes(file.readInt()).toLong() and 0xffffffffL
                return centralDirectory
            }
            scanOffset -= 1L
        } while (scanOffset >= stopOffset)
        throw ZipException("End Of Central Directory signature not found")
    }

    /**
     * Reads the resource IDs that make up an activity theme through reflection, choosing the route
     * by API level; any failure logs and returns null.
     */
    fun getThemeKey(activity: Activity): IntArray? {
        val theme = activity.theme ?: return null
        try {
            // Above API 23 the key is on the theme's ThemeImpl; if the plain reflective calls
            // fail, DoubleReflector is tried next.
            if (isSdkAbove23()) {
                val themeImpl = FieldUtils.readField(theme, "mThemeImpl") ?: return null
                try {
                    val key = MethodUtils.invokeMethod(themeImpl, "getKey")
                    if (key != null) {
                        return FieldUtils.readField(key, "") as IntArray?
                    }
                } catch (ignored: Exception) {
                }
                val key = DoubleReflector.getMethod(themeImpl.javaClass, "getKey").invoke(themeImpl)
                if (key == null) {
                    ZeusLogger.d("Zeus/activity", "getKey failed!")
                    return null
                }
                ZeusLogger.d("Zeus/activity", "getKey success by doubleReflector!")
                return DoubleReflector.getField(key.javaClass, "").get(key) as IntArray?
            }
            // API 23 alone reaches here, where the theme itself exposes getKey.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                val key = MethodUtils.invokeMethod(theme, "getKey") ?: return null
                return FieldUtils.readField(key, "") as IntArray?
            }
            // Older releases give a string of hex IDs separated by spaces, some marked with "!":
            // "7f0a0001! 7f0a0002" gives [0x7f0a0001, 0x7f0a0002].
            val key = MethodUtils.invokeMethod(theme, "getKey") as String? ?: return null
            val parts = key.trim().replace("!", "").split(" ".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            val themeIds = IntArray(parts.size)
            for (i in parts.indices) {
                themeIds[i] = Integer.parseInt(parts[i], 16)
            }
            return themeIds
        } catch (e: Throwable) {
            ZeusLogger.d("Zeus/activity", "getKey exception!" + e.message)
            return null
        }
    }

    /**
     * Walks the view tree depth-first and replaces listeners that come from android:onClick
     * (classes named under AppCompatViewInflater or View) with PluginOnClickListener bound to the
     * given activity and the listener's method name. Other listeners are untouched, and a failure
     * on one view is logged while its children are still visited.
     */
    fun checkOnClickListener(activity: Activity, view: View?) {
        if (view == null) {
            return
        }
        try {
            val listenerInfo = FieldUtils.readField(view, "mListenerInfo")
            if (listenerInfo != null) {
                val onClickListener = FieldUtils.readField(listenerInfo, "mOnClickListener")
                if (onClickListener != null) {
                    val name = onClickListener.javaClass.name
                    // Re-bind listeners declared via android:onClick so the method resolves on the plugin activity
                    if (name.startsWith(AppCompatViewInflater::class.java.name) || name.startsWith(View::class.java.name)) {
                        view.setOnClickListener(
                            PluginOnClickListener(
                                activity, view.id,
                                FieldUtils.readField(onClickListener, "mMethodName") as String?
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            ZeusLogger.e("Zeus/activity", "checkOnClickListener failed!$view")
            e.printStackTrace()
        }
        if (view is ViewGroup) {
            var i = 0
            while (i < view.childCount) {
                checkOnClickListener(activity, view.getChildAt(i))
                i++
            }
        }
    }

    /**
     * Clears the plugin activity's cached theme fields so the theme is rebuilt, then applies each
     * nonzero resource ID from the proxy's theme key in order. If the key cannot be read, nothing
     * is applied after the reset.
     */
    fun syncProxyTheme(pluginActivity: IPluginActivity, proxyActivity: Activity) {
        try {
            FieldUtils.writeField(pluginActivity, "mTheme", null)
            FieldUtils.writeField(pluginActivity, "mThemeResource", 0)
            val themeIds = getThemeKey(proxyActivity) ?: return
            for (themeId in themeIds) {
                if (themeId != 0) {
                    pluginActivity.setProxyTheme2Plugin(themeId)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Wrapper-activity counterpart of syncProxyTheme: resets the cached theme fields, then applies
     * the other activity's nonzero theme IDs one by one.
     */
    fun syncWrapperTheme(wrapperActivity: WrapperActivity, activity: Activity) {
        try {
            FieldUtils.writeField(wrapperActivity, "mTheme", null)
            FieldUtils.writeField(wrapperActivity, "mThemeResource", 0)
            val themeIds = getThemeKey(activity) ?: return
            for (themeId in themeIds) {
                if (themeId != 0) {
                    wrapperActivity.setWrapperActivityTheme(themeId)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Before the framework is initialised the context is passed through unchanged. Otherwise the
     * plugin is loaded and stored on the proxy; only when loading succeeded does the proxy get a
     * context wrapped for that plugin. Exceptions are rethrown as RuntimeException.
     */
    fun proxyAttachBaseContext(proxy: IProxyActivity, context: Context) {
        if (!Zeus.hasInit()) {
            Log.e("Zeus/init", "ProxyActivityUtils.attachBaseContext. AppApplication == null.")
            proxy.zeusSuperAttachBaseContext(context)
            return
        }
        val pluginPkgName = proxy.getPluginPkgName()
        val loadPlugin = PluginManager.getInstance().loadPlugin(pluginPkgName)
        try {
            proxy.setPlugin(PluginManager.getInstance().getPlugin(pluginPkgName))
            if (loadPlugin) {
                proxy.zeusSuperAttachBaseContext(ZeusTransformUtils.wrapperContext(context, pluginPkgName))
                return
            }
            proxy.zeusSuperAttachBaseContext(context)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * Runs after proxyAttachBaseContext in the activity lifecycle and uses the plugin stored
     * there. If the framework is not initialised, or the plugin is not loaded or no target is
     * named, the proxy performs its own onCreate and finishes.
     */
    fun proxyOnCreate(proxy: IProxyActivity, savedInstanceState: Bundle?) {
        if (!Zeus.hasInit()) {
            Log.e("Zeus/init", "ProxyActivityUtils.onCreate finish. AppApplication == null.")
            proxy.zeusSuperOnCreate(savedInstanceState)
            proxy.finish()
            return
        }
        val intent = proxy.getIntent()
        val pluginPkgName = proxy.getPluginPkgName()
        val plugin = proxy.getPlugin()
        // Extras are unmarshalled with the plugin's class loader so Parcelable classes from the
        // plugin can be resolved.
        intent.setExtrasClassLoader(plugin.mClassLoader)
        val targetActivity = intent.getStringExtra("targetPlugin")
        if (plugin.isLoaded && !TextUtils.isEmpty(targetActivity)) {
            val info: ActivityInfo = plugin.pluginActivities[targetActivity]
                ?: throw RuntimeException("Have you declared $targetActivity in plugin's AndroidManifest.xml!")
            try {
                // Order matters: the plugin activity gets its application and its link to the
                // proxy before attachBaseContext and onCreate, and the proxy's theme is set from
                // the plugin manifest before the plugin's onCreate runs.
                val activity = plugin.mClassLoader.loadClass(targetActivity).newInstance() as IPluginActivity
                FieldUtils.writeField(activity, "mApplication", proxy.getApplication())
                proxy.setTargetActivity(activity)
                activity.setPluginProxyActivity(proxy, plugin)
                proxy.zeusSuperSetTheme(info.theme)
                activity.attachBaseContext(proxy.getBaseContext())
                activity.onCreate(savedInstanceState)
                return
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
        // Fallback when the plugin could not be used: the proxy still completes onCreate before
        // finish, as an activity must.
        try {
            proxy.zeusSuperOnCreate(savedInstanceState)
            ZeusLogger.e(
                "Zeus/activity",
                "Cant start pluginActivity, plugin load failed! pluginPkgName: " + pluginPkgName
                        + " targetActivity: " + targetActivity
            )
            proxy.finish()
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    /**
     * True from API 24 on; API 23 itself returns false.
     */
    fun isSdkAbove23(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M
    }

    /**
     * True on API 28 and later, and also on an API 27 preview build.
     */
    fun isAtLeastP(): Boolean {
        val sdkInt = Build.VERSION.SDK_INT
        return sdkInt >= Build.VERSION_CODES.P || sdkInt == Build.VERSION_CODES.O_MR1 && Build.VERSION.PREVIEW_SDK_INT > 0
    }

    /**
     * Consumes one int from the reader and throws IOException, with both types in hex, if it is
     * not the expected chunk type.
     */
    @Throws(IOException::class)
    fun checkChunkType(reader: ChunkReader, expectedType: Int) {
        val type = reader.readInt()
        if (type != expectedType) {
            throw IOException(
                "Expected chunk of type 0x" + Integer.toHexString(expectedType) + ", read 0x"
                        + Integer.toHexString(type) + "."
            )
        }
    }

    fun isInRange101To199(code: Int): Boolean {
        return code >= 101 && code < 200
    }

    fun isAtLeast200(code: Int): Boolean {
        return code >= 200
    }

    /**
     * Uses the remainder's sign: -11 % 10 is -1, so negative values ending in 1 return false.
     */
    fun hasLastDigitOne(value: Int): Boolean {
        return value % 10 == 1
    }

    /**
     * Forwards the error to the center's ExceptionHandler component; without a center or component
     * it is dropped.
     */
    fun reportError(center: HeyCenter?, msg: String, throwable: Throwable) {
        if (center != null) {
            val component = center.getComponent(ExceptionHandler::class.java)
            if (component != null) {
                component.onException(msg, throwable)
            }
        }
    }

    /**
     * Deletes children before their directory, since a directory can only be removed when empty;
     * individual delete failures are ignored.
     */
    fun deleteRecursive(file: File?) {
        if (file != null && file.exists()) {
            if (file.isDirectory) {
                val files = file.listFiles()
                if (files != null) {
                    for (i in files.indices) {
                        deleteRecursive(files[i])
                    }
                }
            }
            file.delete()
        }
    }

    fun deletePath(path: String) {
        deleteRecursive(File(path))
    }

    // Deletes the files inside the directory tree but keeps the directories.
    fun clearFiles(file: File) {
        // A path that is not a directory is deleted itself; for a directory, only regular files in
        // the tree are removed.
        if (!file.isDirectory) {
            file.delete()
            return
        }
        for (child in file.listFiles()) {
            if (child.isDirectory) {
                clearFiles(child)
            } else {
                child.delete()
            }
        }
    }

    /**
     * Creates the directory if it is missing and then empties its files; if it cannot be created,
     * nothing happens.
     */
    fun clearDirectory(path: String) {
        val file = ensureDir(path) ?: return
        clearFiles(file)
    }

    /**
     * Parses dotted decimal into 4 bytes, returning null for empty input, input over 15
     * characters, any character other than digits and dots, a non-final part above 255, or more
     * than three dots.
     */
    fun ipv4ToBytes(src: String): ByteArray? {
        val bytes = ByteArray(4)
        val length = src.length
        if (length != 0 && length <= 15) {
            var value = 0L
            var index = 0
            for (i in 0 until length) {
                val c = src[i]
                if (c == '.') {
                    // Parts before the last dot must fit one byte, and at most three of them are
                    // allowed.
                    if (value < 0L || value > 255 || index == 3) {
                        return null
                    }
                    bytes[index] = (value and 0xffL).toByte()
                    value = 0L
                    index++
                } else {
                    val digit = Character.digit(c, 10)
                    if (digit < 0) {
                        return null
                    }
                    value = value * 10 + digit
                }
            }
            // The last part fills all remaining bytes, as in inet_aton
            if (value >= 0L && value < 1L shl ((4 - index) * 8)) {
                when (index) {
                    0 -> {
                        bytes[0] = (value shr 24 and 0xffL).toByte()
                        bytes[1] = (value shr 16 and 0xffL).toByte()
                        bytes[2] = (value shr 8 and 0xffL).toByte()
                        bytes[3] = (value and 0xffL).toByte()
                    }
                    1 -> {
                        bytes[1] = (value shr 16 and 0xffL).toByte()
                        bytes[2] = (value shr 8 and 0xffL).toByte()
                        bytes[3] = (value and 0xffL).toByte()
                    }
                    2 -> {
                        bytes[2] = (value shr 8 and 0xffL).toByte()
                        bytes[3] = (value and 0xffL).toByte()
                    }
                    3 -> {
                        bytes[3] = (value and 0xffL).toByte()
                    }
                }
                return bytes
            }
        }
        return null
    }

    /**
     * Converts each pair of hex digits to a byte, with either letter case allowed: "0aFF" gives
     * [10, -1]. An odd final character is ignored, a non-hex digit throws NumberFormatException,
     * and empty input returns null.
     */
    fun hexToBytes(src: String): ByteArray? {
        if (src.length < 1) {
            return null
        }
        val bytes = ByteArray(src.length / 2)
        val count = src.length / 2
        for (i in 0 until count) {
            val high = Integer.parseInt(src.substring(i * 2, i * 2 + 1), 16)
            val low = Integer.parseInt(src.substring(i * 2 + 1, i * 2 + 2), 16)
            bytes[i] = (high * 16 + low).toByte()
        }
        return bytes
    }

    fun intOrZero(value: Int?): Int {
        return value ?: 0
    }

    /**
     * Returns the type argument at index, replacing a wildcard with its first upper bound: for
     * Map<String, ? extends Number>, index 1 gives Number.
     */
    fun getParameterUpperBound(index: Int, type: ParameterizedType): Type {
        val actualTypeArguments = type.actualTypeArguments
        if (index < 0 || index >= actualTypeArguments.size) {
            throw IllegalArgumentException(
                "Index " + index + " not in range [0," + actualTypeArguments.size + ") for " + type
            )
        }
        val paramType = actualTypeArguments[index]
        return if (paramType is WildcardType) paramType.upperBounds[0] else paramType
    }

    /**
     * True when a type variable or wildcard appears anywhere inside the type, for example
     * Map<String, T>; plain classes are false, and other Type implementations or null throw
     * IllegalArgumentException.
     */
    fun hasUnresolvableType(type: Type?): Boolean {
        if (type is Class<*>) {
            return false
        }
        if (type is ParameterizedType) {
            for (typeArgument in type.actualTypeArguments) {
                if (hasUnresolvableType(typeArgument)) {
                    return true
                }
            }
            return false
        }
        if (type is GenericArrayType) {
            return hasUnresolvableType(type.genericComponentType)
        }
        if (type is TypeVariable<*>) {
            return true
        }
        if (type is WildcardType) {
            return true
        }
        val className = if (type == null) "" else type.javaClass.name
        throw IllegalArgumentException(
            "Expected a Class, ParameterizedType, or GenericArrayType, but <" + type
                    + "> is of type " + className
        )
    }

    /**
     * Reduces a type to its class: a parameterized type to its raw class, a type variable to
     * Object, a wildcard to the raw type of its first upper bound.
     */
    fun getRawType(type: Type): Class<*> {
        if (type is Class<*>) {
            return type
        }
        if (type is ParameterizedType) {
            val rawType = type.rawType
            return rawType as? Class<*> ?: throw IllegalArgumentException()
        }
        if (type is GenericArrayType) {
            // A generic array becomes the array class of its component's raw type, read off a
            // zero-length array: List<String>[] gives the class of List[].
            return java.lang.reflect.Array.newInstance(getRawType(type.genericComponentType), 0).javaClass
        }
        if (type is TypeVariable<*>) {
            return Any::class.java
        }
        if (type !is WildcardType) {
            throw IllegalArgumentException(
                "Expected a Class, ParameterizedType, or GenericArrayType, but <" + type
                        + "> is of type " + type.javaClass.name
            )
        }
        return getRawType(type.upperBounds[0])
    }

    fun nullToEmpty(s: String?): String {
        return s ?: ""
    }

    /**
     * Full standard stack trace text, or an empty string for null.
     */
    fun throwableToString(throwable: Throwable?): String {
        if (throwable == null) {
            return ""
        }
        val writer = StringWriter()
        throwable.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }

    /**
     * The parameter number shown is 1-based: p = 2 appears as "(parameter #3)".
     */
    fun parameterError(method: Method, p: Int, message: String, vararg args: Any): RuntimeException {
        return methodError(method, message + " (parameter #" + (p + 1) + ")", *args)
    }

    fun methodError(method: Method, message: String, vararg args: Any): RuntimeException {
        return methodErrorWithCause(method, null, message, *args)
    }

    /**
     * The message is passed through String.format with args, so a literal percent sign in it must
     * be written as "%%". The method's declaring class simple name and method name are appended on
     * a new line.
     */
    fun methodErrorWithCause(method: Method, cause: Throwable?, message: String, vararg args: Any): RuntimeException {
        val formatted = String.format(message, *args)
        return IllegalArgumentException(
            formatted + "\n    for method " + method.declaringClass.simpleName + "." + method.name,
            cause
        )
    }

    /**
     * Compares with the "mounted" storage state string from Environment.
     */
    fun isExternalStorageMounted(): Boolean {
        return "mounted" == Environment.getExternalStorageState()
    }

    /**
     * Classifies the active network as Wi-Fi, 3G, 4G or other mobile, then returns "wifi" or
     * "mobile", and an empty string for all other classes, including no network and the 3G and 4G
     * classes. Any exception during detection counts as mobile.
     */
    fun getNetworkTypeName(context: Context): String {
        var networkType = NetworkType.NONE
        val mobile = NetworkType.MOBILE
        try {
            val connectivityManager = context.getSystemService("connectivity") as ConnectivityManager?
            if (connectivityManager != null) {
                val activeNetworkInfo = connectivityManager.activeNetworkInfo
                if (activeNetworkInfo != null && activeNetworkInfo.isAvailable) {
                    val type = activeNetworkInfo.type
                    networkType = if (ConnectivityManager.TYPE_WIFI == type) {
                        NetworkType.WIFI
                    } else if (type == ConnectivityManager.TYPE_MOBILE) {
                        when ((context.getSystemService("phone") as TelephonyManager).networkType) {
                            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                            TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                            TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                            TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkType.MOBILE_3G
                            TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.MOBILE_4G
                            else -> mobile
                        }
                    } else {
                        mobile
                    }
                }
            }
        } catch (t: Throwable) {
            networkType = mobile
        }
        // Only the WIFI and MOBILE classes have names here.
        try {
            when (networkType) {
                NetworkType.WIFI -> return "wifi"
                NetworkType.MOBILE -> return "mobile"
                else -> return ""
            }
        } catch (ignored: Exception) {
        }
        return ""
    }

    /**
     * Formats one attribute of a binary XML element. Each attribute occupies consecutive ints in
     * parser.attributes, with the value type at offset 3 and data at offset 4: strings come back
     * as text, attribute references get their own format, and every integer type, booleans
     * included, as decimal.
     */
    fun formatAttributeValue(parser: AxmlParser, index: Int): String {
        val type = parser.attributes[parser.getAttributeOffset(index) + 3]
        val data = parser.attributes[parser.getAttributeOffset(index) + 4]
        if (type == TypedValue.TYPE_STRING) {
            return parser.getAttributeValue(index)
        }
        if (type == TypedValue.TYPE_ATTRIBUTE) {
            return String.format("", if (data ushr 24 == 1) "android:" else "", data)
        }
        if (type in TypedValue.TYPE_FIRST_INT..TypedValue.TYPE_LAST_INT) {
            return data.toString()
        }
        // Other types are shown raw: type 0x05 with data 0x1001 gives "<0x1001, type 0x05>".
        return String.format("<0x%X, type 0x%02X>", data, type)
    }

    /**
     * Describes the active connection as "disconnected", "wifi", or the operator name, an
     * underscore and a generation label. Unknown radio types become "unknown:" plus the numeric
     * type. A throwable returns whatever was appended before it.
     */
    fun getNetworkDescription(): String {
        val builder = StringBuilder()
        val context = LogContext.appContext
        val description = StringBuilder()
        try {
            val activeNetworkInfo = (context.getSystemService("connectivity") as ConnectivityManager)
                .activeNetworkInfo
            if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable || !activeNetworkInfo.isConnected) {
                description.append("disconnected")
            } else if (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
                description.append("wifi")
            } else {
                val telephonyManager = context.getSystemService("phone") as TelephonyManager
                description.append(telephonyManager.networkOperatorName)
                description.append("_")
                val networkType = telephonyManager.networkType
                when (networkType) {
                    TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
                    TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT,
                    TelephonyManager.NETWORK_TYPE_IDEN -> description.append("")
                    TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
                    TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA,
                    TelephonyManager.NETWORK_TYPE_HSUPA, TelephonyManager.NETWORK_TYPE_HSPA,
                    TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
                    TelephonyManager.NETWORK_TYPE_HSPAP -> description.append("")
                    TelephonyManager.NETWORK_TYPE_LTE -> description.append("")
                    else -> {
                        description.append("unknown:")
                        description.append(networkType)
                    }
                }
            }
        } catch (t: Throwable) {
            if (LogConfig.isDebug) {
                t.printStackTrace()
            }
        }
        return builder.append(description.toString()).toString()
    }

    /**
     * Returns the application context when there is one, otherwise the given context, which may be
     * null.
     */
    fun getApplicationContext(context: Context?): Context? {
        return if (context != null && context.applicationContext != null) context.applicationContext else context
    }

    /**
     * Probes identifier providers in order and records the outcome in shared flags. The std-id
     * service is tried first; if it is unsupported, the OpenID provider is probed; if that is also
     * unsupported, the legacy provider is probed. Later calls to isIdSupported, getOuid and
     * getDuid depend on these flags.
     */
    fun initStdId(context: Context?) {
        val stdIdClient = StdIdClient.Holder.INSTANCE
        val appContext = getApplicationContext(context)
        Objects.requireNonNull(stdIdClient)
        val supported: Boolean = try {
            // A null context throws here, since only NameNotFoundException is caught.
            val packageInfo = appContext!!.packageManager.getPackageInfo("com.oplus.stdid", 0)
            packageInfo != null && packageInfo.versionCode >= 1 && OpenIdUtils.isTrustedPackage(appContext, "com.oplus.stdid")
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        stdIdSupported = supported
        stdIdChecked = true
        if (supported) {
            useStdId = true
        } else {
            // The OpenID path records its own checked and supported flags in OpenIdUtils and tells
            // the helper whether its service is usable.
            useStdId = false
            val openIdClient = OpenIdClient.Holder.INSTANCE
            val openIdContext = OpenIdUtils.toAppContext(context)
            Objects.requireNonNull(openIdClient)
            val openIdPackage = OpenIdUtils.decode("")
            val openIdSupported: Boolean = try {
                val packageInfo = openIdContext.packageManager.getPackageInfo(openIdPackage, 0)
                packageInfo != null && packageInfo.versionCode >= 1 && OpenIdUtils.isTrustedPackage(openIdContext, openIdPackage)
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            OpenIdUtils.isSupported = openIdSupported
            OpenIdUtils.isChecked = true
            if (openIdSupported) {
                OpenIdHelper.getInstance().isServiceSupported = true
            } else {
                OpenIdHelper.getInstance().isServiceSupported = false
                // Unlike the first two probes, the legacy probe requires only that the package is
                // installed, with no version or trust check.
                val legacyClient = LegacyIdClient.Holder.INSTANCE
                val legacyContext = OpenIdUtils.toAppContext(context)
                Objects.requireNonNull(legacyClient)
                val legacyPackage = OpenIdUtils.decode("")
                var legacySupported = false
                try {
                    if (legacyContext.packageManager.getPackageInfo(legacyPackage, 0) != null) {
                        legacySupported = true
                    }
                } catch (ignored: PackageManager.NameNotFoundException) {
                }
                OpenIdUtils.isSupported = legacySupported
            }
        }
    }

    /**
     * Returns the support flag of the path initStdId chose, logging when that path has not been
     * probed yet; the flag is still returned in that case.
     */
    fun isIdSupported(): Boolean {
        if (useStdId) {
            if (!stdIdChecked) {
                Log.e("", "1001")
            }
            return stdIdSupported
        }
        if (!OpenIdUtils.isChecked) {
            Log.e("IDHelper", "1001")
        }
        return OpenIdUtils.isSupported
    }

    // Ids may only be queried once checked, when supported, and off the main thread.
    fun checkStdIdAvailable(): Boolean {
        val message: String
        if (!stdIdChecked) {
            message = ""
        } else if (!stdIdSupported) {
            message = ""
        } else {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                return true
            }
            message = ""
        }
        // Every path that is not supported, not checked, or on the main thread logs and returns
        // false.
        Log.e("", message)
        return false
    }

    /**
     * The std-id path has no OUID and returns null; otherwise an empty string is returned when the
     * OpenID helper is unavailable.
     */
    fun getOuid(context: Context?): String? {
        if (useStdId) {
            return null
        }
        return if (!OpenIdUtils.isAvailable()) "" else OpenIdHelper.getInstance().getId(OpenIdUtils.toAppContext(context), "OUID")
    }

    /**
     * On the std-id path an empty string is returned unless checkStdIdAvailable passes, which
     * requires a completed probe, support and a call off the main thread.
     */
    fun getDuid(context: Context?): String? {
        if (useStdId) {
            if (!checkStdIdAvailable()) {
                return ""
            }
            return StdIdProvider.getInstance().getId(getApplicationContext(context), "DUID")
        }
        return if (OpenIdUtils.isAvailable()) OpenIdHelper.getInstance().getId(OpenIdUtils.toAppContext(context), "DUID") else ""
    }
}
