/*
 * A zero-argument function that always returns DefaultServerHost.DEFAULT_HOST. INSTANCE is one
 * shared object for callers that need this host as a Function0.
 */
package app.dns.host;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

// 提供默认ServerHost的Supplier
public final class DefaultStringSupplier extends Lambda<String> implements Function0<String> {
  public static final DefaultStringSupplier INSTANCE = new DefaultStringSupplier();

  @Override public final String invoke() {
    return DefaultServerHost.DEFAULT_HOST;
  }

  public DefaultStringSupplier() {
    super(0);
  }
}
