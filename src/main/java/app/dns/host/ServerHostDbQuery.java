/*
 * Loads every stored ServerHostInfo row whose presetHost column equals the given host;
 * ServerHostFilter hands it to the cache as the loader. Any exception during the query is logged
 * under the HttpDnsDao tag when a logger exists and becomes an empty list. A null result also
 * becomes an empty list, so callers get neither a null nor a throw from the query itself.
 */
package app.dns.host;

import com.heytap.common.Logger;
import com.heytap.httpdns.serverHost.ServerHostInfo;
import com.heytap.storage.db.QueryParams;

import app.httpdns.core.HttpDnsDao;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import org.jetbrains.annotations.NotNull;

public final class ServerHostDbQuery extends Lambda<List<? extends ServerHostInfo>> implements Function0<List<? extends ServerHostInfo>> {
  public final HttpDnsManager manager;
  public final String host;

  public ServerHostDbQuery(HttpDnsManager httpDnsManager, String str) {
    super(0);
    manager = httpDnsManager;
    host = str;
  }

  @NotNull
  @Override public List<? extends ServerHostInfo> invoke() {
    HttpDnsDao httpDnsDao = manager.databaseHelper;
    String str = host;
    Objects.requireNonNull(httpDnsDao);
    Intrinsics.checkParameterIsNotNull(str, "host");
    List queryServerListByHost = null;
    try {
      // The host goes in as a bound argument to the presetHost = ? clause; it is not spliced into
      // the SQL text.
      queryServerListByHost = httpDnsDao.getDatabase().query(new QueryParams(false, null, "presetHost = ?", new String[] {str}, null, null, null, null, 243), ServerHostInfo.class);
    } catch (Exception e) {
      Logger logger = httpDnsDao.logger;
      if (logger != null) {
        logger.e("HttpDnsDao", "queryServerListByHost sqlite error");
      }
    }
    return queryServerListByHost == null ? CollectionsKt.<ServerHostInfo>emptyList() : queryServerListByHost;
  }
}
