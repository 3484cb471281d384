/*
 * Pairs a DnsEnvironment with the callbacks used to resolve server hosts, plus a lazily computed
 * preset host. create wires the host-name supplier, the label supplier and a ServerHostFilter
 * bound to the given manager, then builds the holder. getPresetHost computes its value from config
 * on the first call only and returns the stored string after that.
 */
package app.dns.host;

import com.heytap.httpdns.serverHost.ServerHostInfo;

import app.httpdns.core.DnsEnvironment;

import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 持有ServerHost的环境配置与回调 */
public final class ServerHostHolder {
  public static final KProperty[] properties = new KProperty[] {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ServerHostHolder.class), "presetHost", "getPresetHost()Ljava/lang/String;"))};
  public static final ConfigCompanion companion = new ConfigCompanion(null);
  @NotNull
  public final DnsEnvironment config;
  public final ServerHostHolder.HostCallbacks callbacks;
  public final Lazy presetHost$delegate;
  public ServerHostHolder(DnsEnvironment dnsEnvironment, ServerHostHolder.HostCallbacks hostCallbacks, DefaultConstructorMarker marker) {
    config = dnsEnvironment;
    callbacks = hostCallbacks;
    // The supplier is handed this holder, so the first getPresetHost call computes the value from
    // config through it.
    presetHost$delegate = LazyKt.lazy(new HostInfoNameSupplier(this));
  }
  /**
   * Each call builds new callbacks and a new ServerHostFilter, so holders made for different
   * managers never share a filter.
   */
  public static ServerHostHolder create(DnsEnvironment env, HttpDnsManager manager) {
    HostCallbacks callbacks = new HostCallbacks();
    callbacks.hostSupplier = new ServerHostNameSupplier(env);
    callbacks.schemeSupplier = new ServerHostLabelSupplier(env);
    callbacks.listFilter = new ServerHostFilter(manager);
    return new ServerHostHolder(env, callbacks, null);
  }
  public final String getPresetHost() {
    return (String) presetHost$delegate.getValue();
  }
  public static final class ConfigCompanion {
    public ConfigCompanion(DefaultConstructorMarker marker) {
    }
  }
  /**
   * Mutable, nullable slots. create fills all three, while a holder built through the constructor
   * keeps whatever the caller set.
   */
  public static final class HostCallbacks {
    @Nullable
    public Function0<String> hostSupplier;
    @Nullable
    public Function0<String> schemeSupplier;
    @Nullable
    public Function1<? super String, ? extends List<? extends ServerHostInfo>> listFilter;
  }
}
