/*
 * Builds a HeyUnionCache by wrapping a new fixed pool of five threads in a ThreadDispatcher. Every
 * invoke creates a fresh pool, so sharing INSTANCE does not share the pool. HttpDnsManager calls
 * it at most once per manager through its lazy cacheLoader.
 */
package app.dns.host;

import com.heytap.common.HeyUnionCache;
import com.heytap.common.ThreadDispatcher;
import com.heytap.httpdns.serverHost.ServerHostInfo;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ExecutorProvider extends Lambda<HeyUnionCache<ServerHostInfo>> implements Function0<HeyUnionCache<ServerHostInfo>> {
  public static final ExecutorProvider INSTANCE = new ExecutorProvider();

  @Override public final HeyUnionCache<ServerHostInfo> invoke() {
    ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(5);
    Intrinsics.checkExpressionValueIsNotNull(newFixedThreadPool, "Executors.newFixedThreadPool(THREAD_NUM)");
    Intrinsics.checkParameterIsNotNull(newFixedThreadPool, "executor");
    return new ThreadDispatcher<>(newFixedThreadPool, null);
  }

  public ExecutorProvider() {
    super(0);
  }
}
