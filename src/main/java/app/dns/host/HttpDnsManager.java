/*
 * Bundles the HTTP DNS environment, config, device context, DAO and an optional statistics helper,
 * plus lazily created views of the device context. The shared preferences, logger and device info
 * delegates read fields of deviceResource only on first access. cacheLoader builds its own
 * five-thread dispatcher on first access. ServerHostFilter and ServerHostDbQuery read this
 * object's public fields directly, including deviceInfo$delegate, which has no getter.
 */
package app.dns.host;

import android.content.SharedPreferences;

import com.heytap.common.HeyUnionCache;
import com.heytap.common.Logger;
import com.heytap.common.iinterface.IDevice;
import com.heytap.httpdns.serverHost.ServerHostInfo;
import com.heytap.nearx.taphttp.statitics.HttpStatHelper;

import app.httpdns.core.DnsContext;
import app.httpdns.core.DnsEnvironment;
import app.httpdns.core.HttpDnsConfig;
import app.httpdns.core.HttpDnsDao;

import java.util.concurrent.CopyOnWriteArraySet;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HttpDnsManager {

  /**
   * Static and mutable, so one value is shared by every instance; the static block sets it to
   * 3000.
   */
  public static int defaultTimeout;
  /**
   * Metadata of the four lazy properties below, in declaration order.
   */
  public static final KProperty[] properties = {Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpDnsManager.class), "spConfig", "getSpConfig()Landroid/content/SharedPreferences;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpDnsManager.class), "logger", "getLogger()Lcom/heytap/common/Logger;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpDnsManager.class), "deviceInfo", "getDeviceInfo()Lcom/heytap/common/iinterface/IDevice;")), Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(HttpDnsManager.class), "cacheLoader", "getCacheLoader()Lcom/heytap/common/HeyUnionCache;"))};
  public final DnsEnvironment envConfig;
  @NotNull
  public final HttpDnsConfig dnsConfig;
  public final DnsContext deviceResource;
  public final HttpDnsDao databaseHelper;
  @Nullable
  public final HttpStatHelper statHelper;
  /**
   * A copy-on-write set, so readers can iterate while other threads add names, without locking.
   */
  public final CopyOnWriteArraySet<String> hostNames;
  /**
   * Each delegate is a Kotlin lazy, so its provider runs at most once, on the first getValue call,
   * and later calls return the stored value.
   */
  public final Lazy spConfig$delegate;
  public final Lazy logger$delegate;
  public final Lazy deviceInfo$delegate;
  @NotNull
  public final Lazy cacheLoader$delegate;
  static {
    defaultTimeout = 3000;
  }
  public HttpDnsManager(@NotNull DnsEnvironment envariant, @NotNull HttpDnsConfig dnsConfig,
      @NotNull DnsContext deviceResource, @NotNull HttpDnsDao databaseHelper, @Nullable HttpStatHelper httpStatHelper)  {
    // Only the four required arguments are checked; httpStatHelper may be null and is stored as
    // given.
    Intrinsics.checkParameterIsNotNull(envariant, "envariant");
    Intrinsics.checkParameterIsNotNull(dnsConfig, "dnsConfig");
    Intrinsics.checkParameterIsNotNull(deviceResource, "deviceResource");
    Intrinsics.checkParameterIsNotNull(databaseHelper, "databaseHelper");
    envConfig = envariant;
    this.dnsConfig = dnsConfig;
    this.deviceResource = deviceResource;
    this.databaseHelper = databaseHelper;
    statHelper = httpStatHelper;
    hostNames = new CopyOnWriteArraySet<>();
    spConfig$delegate = LazyKt.lazy(new SharedPrefsProvider());
    logger$delegate = LazyKt.lazy(new LoggerProvider());
    deviceInfo$delegate = LazyKt.lazy(new DeviceInfoProvider());
    // Every manager gets a separate pool because ExecutorProvider creates one per invoke. No pool
    // exists until getCacheLoader, or a direct read of the delegate, first asks for it.
    cacheLoader$delegate = LazyKt.lazy(ExecutorProvider.INSTANCE);
  }
  public final SharedPreferences getSpConfig() {
    return (SharedPreferences) spConfig$delegate.getValue();
  }
  public final Logger getLogger() {
    return (Logger) logger$delegate.getValue();
  }
  public final HeyUnionCache<ServerHostInfo> getCacheLoader() {
    return (HeyUnionCache<ServerHostInfo>) cacheLoader$delegate.getValue();
  }

  /**
   * These inner classes read deviceResource from the enclosing manager, so each lazy value takes
   * deviceResource's field as it is at first access rather than at construction.
   */
  private final class DeviceInfoProvider extends Lambda<IDevice> implements Function0<IDevice> {
    DeviceInfoProvider() {
      super(0);
    }
    @Override
    public final IDevice invoke() {
      return deviceResource.deviceInfo;
    }
  }
  private final class LoggerProvider extends Lambda<Logger> implements Function0<Logger> {
    LoggerProvider() {
      super(0);
    }
    @Override
    public final Logger invoke() {
      return deviceResource.logger;
    }
  }
  private final class SharedPrefsProvider extends Lambda<SharedPreferences> implements Function0<SharedPreferences> {
    SharedPrefsProvider() {
      super(0);
    }
    @Override
    public final SharedPreferences invoke() {
      return deviceResource.prefs;
    }
  }
}
