/*
 * Returns the preset host for the stored environment on every call, with no caching, unlike
 * ServerHostHolder's lazy presetHost. create installs it as the host supplier.
 */
package app.dns.host;

import app.httpdns.core.DnsEnvironment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** 提供当前环境的预置ServerHost */
public final class ServerHostNameSupplier extends Lambda<String> implements Function0<String> {
  public final DnsEnvironment config;

  public ServerHostNameSupplier(DnsEnvironment dnsEnvironment) {
    super(0);
    config = dnsEnvironment;
  }

  @Override public final String invoke() {
    return DefaultServerHost.INSTANCE.presetHost(config);
  }
}
