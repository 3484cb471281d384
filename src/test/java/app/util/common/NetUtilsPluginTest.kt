/*
 * Runs NetUtils' plugin-host helpers against test plugin classes. It covers event reporting with
 * plugin metadata, mapping a plugin content URI to the host's proxy provider, the gradient and
 * theme helpers, rebinding an XML onClick handler, the proxy activity's attach and create path
 * into a plugin activity, and reading binary XML attributes. PluginActivity records its lifecycle
 * calls, and Proxy records what NetUtils calls on the proxy side, so tests assert on the order of
 * those calls. Plugins go into the shared PluginManager, and the plugin framework is initialised
 * inside the tests that need it.
 */
package app.util.common

import android.app.*
import android.content.*
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.*
import android.widget.*
import app.zeus.*
import app.zeus.activity.IProxyActivity
import app.zeus.axml.*
import app.zeus.report.EventReporter
import app.zeus.wrapper.WrapperActivity
import com.bytedance.pangle.Zeus
import com.bytedance.pangle.activity.IPluginActivity
import com.bytedance.pangle.plugin.*
import com.bytedance.pangle.provider.ContentProviderManager
import com.bytedance.pangle.util.FieldUtils
import com.obvavo.ads.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLog
import java.io.*
import java.util.Properties
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class NetUtilsPluginTest {
    /**
     * This is read on every access, so it always returns the application Robolectric set up for
     * the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A plugin activity that records, in order, its proxy binding, attach and create calls and
     * clicks on onTap.
     */
    class PluginActivity : Activity(), IPluginActivity {
        val calls = mutableListOf<String>()
        fun onTap(v: View) { calls += "tap" }
        override fun setProxyTheme2Plugin(themeId: Int) {}
        override fun setPluginProxyActivity(proxy: IProxyActivity, plugin: Plugin) { calls += "proxy" }
        // Neither override calls super; the activity only records that the call arrived.
        public override fun attachBaseContext(context: Context) { calls += "attach" }
        public override fun onCreate(savedInstanceState: Bundle?) { calls += "create" }
    }

    // The plugin framework's proxy activity, as NetUtils sees it
    class Proxy(private val pkg: String, private val intent: Intent) : IProxyActivity {
        val calls = mutableListOf<Any?>()
        /**
         * Set through setPlugin; getPlugin throws if it is read before that.
         */
        private var p: Plugin? = null
        var target: IPluginActivity? = null
        override fun getPluginPkgName() = pkg
        override fun getPlugin() = p!!
        override fun setPlugin(plugin: Plugin?) { p = plugin }
        override fun setTargetActivity(activity: IPluginActivity) { target = activity }
        /**
         * Records the context handed to the super attach, so a test can check that context's class
         * loader.
         */
        override fun zeusSuperAttachBaseContext(context: Context) { calls += context }
        override fun zeusSuperOnCreate(savedInstanceState: Bundle?) { calls += "super.onCreate" }
        override fun zeusSuperSetTheme(resId: Int) { calls += resId }
        override fun getIntent() = intent
        override fun getApplication(): Application = RuntimeEnvironment.getApplication()
        override fun getBaseContext(): Context = getApplication()
        override fun finish() { calls += "finish" }
    }

    @Test fun reportsPluginEvents() {
        val got = mutableListOf<JSONObject>()
        // The reporter receives each event's params with the event name added under "event".
        ZeusManager.getInstance().config.reporter = ZeusReporter { name, params -> got += params.put("event", name) }
        // Plugin p is installed at version 7, and the event below reports that version as
        // plugin_api_version.
        PluginManager.getInstance().install(Plugin("p", 7, javaClass.classLoader, emptyMap()))
        Zeus.init(app)
        // The event merges the plugin package, then the cost object, and comes out with net type
        // mobile, version 7 and cost 3.
        NetUtils.reportEvent("load", JSONObject().put("plugin_package_name", "p"), null, JSONObject().put("cost", 3))
        val e = got.single()
        assertEquals("load mobile 7 3", "${e["event"]} ${e["net_type"]} ${e["plugin_api_version"]} ${e["cost"]}")
        // The expected process name falls back to "unknown" when the platform reports none.
        assertEquals(Application.getProcessName() ?: "unknown", e["process_name"])
        assertNotNull(EventReporter.instance)
        assertTrue(ShadowLog.getLogsForTag("Zeus/DefaultReporterImpl").single().msg.startsWith("load category="))
    }

    @Test fun mapsPluginProviderUris() {
        val uri = Uri.parse("content://p.auth/items/1")
        // With no plugin provider registered, the very same Uri object comes back.
        assertSame(uri, NetUtils.resolvePluginUri(uri, "p"))
        val providers = ContentProviderManager.getInstance()
        // Authority p.auth maps to plugin p in process app:p, and that process maps to the host's
        // proxy authority host.proxy.
        providers.pluginProviderInfoMap["p.auth"] = ContentProviderManager.ProviderInfo("p", "app:p", "p.auth")
        providers.systemProviderInfoMap["app:p"] = ContentProviderManager.ProviderInfo("host", "app:p", "host.proxy")
        // The mapped Uri targets host.proxy at /proxy and carries the process, plugin package and
        // original uri as URL-safe Base64 JSON in provider_params.
        val mapped = NetUtils.resolvePluginUri(uri, "p")!!
        assertEquals("host.proxy/proxy", mapped.authority + mapped.path)
        val params = JSONObject(String(Base64.decode(mapped.getQueryParameter("provider_params"), Base64.URL_SAFE)))
        assertEquals("app:p p $uri", "${params["process_name"]} ${params["plugin_pkg_name"]} ${params["uri"]}")
    }

    @Test fun gradientsStopAtBlankColours() {
        val c = LayoutInflater.from(app).inflate(R.layout.native_inters_v10, null) as SelfRenderAdContainer
        // Both gradient helpers are expected to throw StringIndexOutOfBoundsException for the
        // views of this inflated layout.
        assertThrows(StringIndexOutOfBoundsException::class.java) { NetUtils.applyTitleGradient(c) }
        assertThrows(StringIndexOutOfBoundsException::class.java) { NetUtils.applyDescGradient(c) }
    }

    @Test fun themeSyncStopsAtTheBlankThemeKeyField() {
        // Both activities go through Robolectric's full setup before the sync.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val wrapper = Robolectric.buildActivity(WrapperActivity::class.java).setup().get()
        wrapper.setWrapperActivityTheme(android.R.style.Theme_Black)
        NetUtils.syncWrapperTheme(wrapper, host)
        assertEquals(0, FieldUtils.readField(wrapper, "mThemeResource"))
        assertNull(NetUtils.getThemeKey(host))
        assertTrue(ShadowLog.getLogsForTag("Zeus/activity").any { it.msg == "getKey success by doubleReflector!" })
    }

    @Test fun rebindsDeclaredOnClickHandlersToThePluginActivity() {
        val plugin = PluginActivity()
        val view = Button(app)
        // Builds the framework's private DeclaredOnClickListener for method onTap by reflection,
        // as an android:onClick attribute would.
        view.setOnClickListener(Class.forName("android.view.View\$DeclaredOnClickListener")
            .getDeclaredConstructor(View::class.java, String::class.java).apply { isAccessible = true }
            .newInstance(view, "onTap") as View.OnClickListener)
        // The button sits inside a FrameLayout, so the rebinding reaches child views; afterwards a
        // click calls onTap on the plugin activity.
        NetUtils.checkOnClickListener(plugin, FrameLayout(app).apply { addView(view) })
        view.performClick()
        assertEquals(listOf("tap"), plugin.calls)
    }

    @Test fun proxyActivityStartsThePluginActivity() {
        // With the framework initialised on null, the proxy attaches with the given context, runs
        // super onCreate and then finishes.
        Zeus.init(null)
        val early = Proxy("p", Intent())
        NetUtils.proxyAttachBaseContext(early, app)
        NetUtils.proxyOnCreate(early, null)
        assertEquals(listOf(app, "super.onCreate", "finish"), early.calls)
        Zeus.init(app)
        val info = ActivityInfo().apply { theme = 42 }
        // Plugin p maps PluginActivity's class name to an ActivityInfo with theme 42, and the
        // proxy's intent names that class under targetPlugin.
        PluginManager.getInstance().install(Plugin("p", 1, javaClass.classLoader, mapOf(PluginActivity::class.java.name to info)))
        val proxy = Proxy("p", Intent().putExtra("targetPlugin", PluginActivity::class.java.name))
        NetUtils.proxyAttachBaseContext(proxy, app)
        // The context given to the super attach uses the plugin's class loader.
        assertSame(javaClass.classLoader, (proxy.calls[0] as Context).classLoader)
        NetUtils.proxyOnCreate(proxy, null)
        val target = proxy.target as PluginActivity
        // The plugin activity is bound to the proxy before attach and create, sees the host
        // application, and the proxy receives theme 42 from the ActivityInfo.
        assertEquals(listOf("proxy", "attach", "create"), target.calls)
        assertSame(app, target.application)
        assertEquals(42, proxy.calls[1])
    }

    @Test fun readsBinaryXmlAttributes() {
        // Robolectric's test config names this module's resource APK; the manifest inside it is
        // the binary XML that gets parsed.
        val config = Properties().apply { load(ClassLoader.getSystemResourceAsStream("com/android/tools/test_config.properties")) }
        ZipFile(config.getProperty("android_resource_apk")).use { apk ->
            val parser = AxmlParser(ChunkReader(apk.getInputStream(apk.getEntry("AndroidManifest.xml"))))
            // attributes holds five values per attribute, so size / 5 is the attribute count, and
            // each attribute is formatted by its index.
            val values = (0 until parser.attributes.size / 5).map { NetUtils.formatAttributeValue(parser, it) }
            // The package name must be among the formatted values; the whole list serves as the
            // failure message.
            assertTrue(values.toString(), "com.obvavo.core" in values)
        }
        // The bytes 1, 0, 0, 0 are read as chunk type 1, which checkChunkType rejects against the
        // expected 3 with the message below.
        val e = assertThrows(IOException::class.java) { NetUtils.checkChunkType(ChunkReader(ByteArrayInputStream(byteArrayOf(1, 0, 0, 0))), 3) }
        assertEquals("Expected chunk of type 0x3, read 0x1.", e.message)
    }
}
