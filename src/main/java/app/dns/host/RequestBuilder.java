/*
 * Holds one resolve request's settings: path, secure flag, header and query maps, an optional
 * mapper from DnsResult to Result, and an optional validator of that Result. mapResult and
 * setValidator store their function and return this for chaining; addParam writes into param.
 */
package app.dns.host;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** 解析请求配置实体 */
public final class RequestBuilder<Result> {
  @NotNull
  public final String path;
  public final boolean secure;
  @NotNull
  public final Map<String, String> header;
  @NotNull
  public final Map<String, String> param;
  @Nullable
  public Function1<? super DnsResult, ? extends Result> resultMapper;
  @Nullable
  public Function1<? super Result, Boolean> validator;

  /**
   * Bits of defaultsMask choose defaults: 2 makes secure false, 4 creates a new header map, 8 a
   * new param map. For example defaultsMask = 12 keeps only path and secure.
   */
  public RequestBuilder(String path, boolean secure, Map<String, String> header, Map<String, String> param,
      int defaultsMask) {
    // Defaults are applied before the null checks below, so a null header or param still passes
    // when bit 4 or bit 8 replaces it.
    secure = (defaultsMask & 2) != 0 ? false : secure;
    header = (defaultsMask & 4) != 0 ? new LinkedHashMap() : header;
    Map linkedHashMap = param;
    if ((defaultsMask & 8) != 0) {
      linkedHashMap = new LinkedHashMap();
    }
    Intrinsics.checkParameterIsNotNull(path, "path");
    Intrinsics.checkParameterIsNotNull(header, "header");
    Intrinsics.checkParameterIsNotNull(linkedHashMap, "param");
    this.path = path;
    this.secure = secure;
    this.header = header;
    // Without bit 8 the caller's map is kept, so later addParam calls also change that
    // caller-owned map.
    this.param = linkedHashMap;
  }

  @NotNull
  public final RequestBuilder<Result> mapResult(@NotNull Function1<? super DnsResult, ? extends Result> action) {
    Intrinsics.checkParameterIsNotNull(action, "action");
    resultMapper = action;
    return this;
  }

  public final void addParam(@NotNull String name, @NotNull String value)  {
    Intrinsics.checkParameterIsNotNull(name, "name");
    Intrinsics.checkParameterIsNotNull(value, "value");
    // put replaces any earlier value for the same name, so the last call wins.
    param.put(name, value);
  }

  public final RequestBuilder<Result> setValidator(@NotNull Function1<? super Result, Boolean> action)  {
    Intrinsics.checkParameterIsNotNull(action, "action");
    validator = action;
    return this;
  }
}
