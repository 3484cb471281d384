/*
 * Returns the preset host for the holder's config, reading holder.config when invoked.
 * ServerHostHolder wraps it in a lazy, so it runs at most once per holder.
 */
package app.dns.host;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class HostInfoNameSupplier extends Lambda<String> implements Function0<String> {
  public final ServerHostHolder holder;

  public HostInfoNameSupplier(ServerHostHolder serverHostHolder) {
    super(0);
    holder = serverHostHolder;
  }

  @Override public final String invoke() {
    return DefaultServerHost.INSTANCE.presetHost(holder.config);
  }
}
