/*
 * Builds one JSON POST body from the product id, the client params (customParams nested as an
 * object) and a code/version pair per item, sends it to host plus PATH through the given
 * HttpClient, and parses the answer into the product version and one m per returned item. A status
 * other than 200 or a null body throws IOException; a malformed answer, or a returned item without
 * code or version, throws JSONException from getString, getInt or getJSONArray.
 */
package config.download

import app.net.core.http.HttpRequest
import area.host.CloudConfig
import com.heytap.nearx.cloudconfig.bean.a
import com.heytap.nearx.cloudconfig.bean.c_2
import com.heytap.nearx.cloudconfig.bean.m
import org.json.JSONArray
import org.json.JSONObject
import sdk.core.cloud.net.HttpClient
import java.io.IOException

/** The check-update call: posts the product, the client's params and each config's stored version; reads the answer. */
class CheckUpdateRequest(private val productId: String, private val params: CloudConfig.CloudConfigParams) {
    fun send(client: HttpClient, host: String, items: List<a>): c_2 {
        val body = JSONObject().put("productId", productId).put("params", JSONObject(params.run {
            mapOf(
                "processName" to processName, "countryCode" to countryCode, "packageName" to packageName,
                "versionCode" to versionCode, "versionName" to versionName, "buildNo" to buildNo, "channelId" to channelId,
                "brand" to brand, "osVersion" to osVersion, "model" to model, "adg" to adg, "preview" to preview,
                "customParams" to JSONObject(customParams)
            )
        })).put("items", JSONArray(items.map { JSONObject().put("code", it.a()).put("version", it.b()) }))
        val headers = mapOf("Content-Type" to "application/json")
        val response = client.execute(HttpRequest(host + PATH, headers, emptyMap(), emptyMap(), body.toString().toByteArray()))
        val data = response.body
        if (response.code != 200 || data == null) throw IOException("check update answered ${response.code} ${response.message}")
        val json = JSONObject(String(data))
        val list = json.getJSONArray("items")
        // productVersion reads as 0 when absent; url and sign default to empty and type and net to
        // 0 through the opt reads.
        return c_2(json.optInt("productVersion"), (0 until list.length()).map { i ->
            list.getJSONObject(i).run {
                m(getString("code"), getInt("version"), optString("url"), optString("sign"), optInt("type"), optInt("net"))
            }
        })
    }

    companion object {
        const val PATH = "/checkUpdate"
    }
}
