/*
 * Returns DefaultServerHost's label for the stored environment, recomputed on every call.
 * ServerHostHolder.create installs it as the scheme supplier.
 */
package app.dns.host;

import app.httpdns.core.DnsEnvironment;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** 提供当前环境的ServerHost标签 */
public final class ServerHostLabelSupplier extends Lambda<String> implements Function0<String> {
  public final DnsEnvironment config;

  public ServerHostLabelSupplier(DnsEnvironment dnsEnvironment) {
    super(0);
    config = dnsEnvironment;
  }

  @Override public final String invoke() {
    return DefaultServerHost.INSTANCE.hostLabel(config);
  }
}
