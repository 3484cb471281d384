/*
 * A one-argument function that ignores its host string and returns Kotlin's empty list. INSTANCE
 * lets callers share one object wherever a list filter of this shape is expected.
 */
package app.dns.host;

import com.heytap.httpdns.serverHost.ServerHostInfo;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/** 默认不改动ServerHost, 返回空列表 */
public final class EmptyHostListFunction extends Lambda<List<? extends ServerHostInfo>> implements Function1<String, List<? extends ServerHostInfo>> {
  public static final EmptyHostListFunction INSTANCE = new EmptyHostListFunction();

  public EmptyHostListFunction() {
    super(1);
  }

  /**
   * The argument is never read, so null or any host gives the same empty list.
   */
  @Override public List<? extends ServerHostInfo> invoke(String it) {
    return CollectionsKt.emptyList();
  }
}
