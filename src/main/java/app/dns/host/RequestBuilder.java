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
   * Bits of i2 choose defaults: 2 makes secure false, 4 creates a new header map, 8 a new param
   * map. For example i2 = 12 keeps only path and secure.
   */
  public RequestBuilder(String str, boolean z, Map<String, String> map, Map<String, String> map2,
      int i2) {
    z = (i2 & 2) != 0 ? false : z;
    map = (i2 & 4) != 0 ? new LinkedHashMap() : map;
    Map linkedHashMap = map2;
    if ((i2 & 8) != 0) {
      linkedHashMap = new LinkedHashMap();
    }
    Intrinsics.checkParameterIsNotNull(str, "path");
    Intrinsics.checkParameterIsNotNull(map, "header");
    Intrinsics.checkParameterIsNotNull(linkedHashMap, "param");
    path = str;
    secure = z;
    header = map;
    param = linkedHashMap;
  }

  @NotNull
  public final RequestBuilder<Result> mapResult(@NotNull Function1<? super DnsResult, ? extends Result> aVar) {
    Intrinsics.checkParameterIsNotNull(aVar, "action");
    resultMapper = aVar;
    return this;
  }

  public final void addParam(@NotNull String str, @NotNull String str2)  {
    Intrinsics.checkParameterIsNotNull(str, "name");
    Intrinsics.checkParameterIsNotNull(str2, "value");
    // Setting the same name again overwrites the earlier value.
    param.put(str, str2);
  }

  public final RequestBuilder<Result> setValidator(@NotNull Function1<? super Result, Boolean> lVar)  {
    Intrinsics.checkParameterIsNotNull(lVar, "action");
    validator = lVar;
    return this;
  }
}
