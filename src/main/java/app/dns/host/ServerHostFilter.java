/*
 * Turns a host name into the ServerHostInfo entries to use. It fetches entries through the
 * manager's cache loader, with ServerHostDbQuery as the loader, and keeps those that match the
 * host and the normalized region. Valid, unexpired entries are preferred over expired ones. The
 * chosen entries add names to HostList.hosts. When the choice is expired or empty, a
 * ServerHostUpdateTask is queued once the stored expiry time has passed.
 */
package app.dns.host;

import com.heytap.common.HeyUnionCache;
import com.heytap.common.Logger;
import com.heytap.common.bean.CacheResult;
import com.heytap.common.iinterface.IDevice;
import com.heytap.httpdns.serverHost.ServerHostInfo;

import app.httpdns.common.time.TimeSource;
import app.httpdns.core.HostList;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

/** 用于获取&过滤ServerHost, 获取操作走缓存加载器 */
public final class ServerHostFilter extends Lambda<List<? extends ServerHostInfo>> implements Function1<String, List<? extends ServerHostInfo>> {
  public final HttpDnsManager manager;

  public ServerHostFilter(HttpDnsManager httpDnsManager) {
    super(1);
    manager = httpDnsManager;
  }

  @Override public List<? extends ServerHostInfo> invoke(String str) {
    HttpDnsManager httpDnsManager = manager;
    Objects.requireNonNull(httpDnsManager);
    // A null or empty host skips fetching, refreshing and logging, and returns an empty list.
    boolean isEmptyHost = str == null || str.length() == 0;
    List list = null;
    if (!isEmptyHost) {
      // The region is normalized for matching here, while the update task below gets the raw
      // region.
      String region = StringUtils.normalize(((IDevice) httpDnsManager.deviceInfo$delegate.getValue()).getRegion());
      List cachedList = CollectionsKt.toMutableList(((HeyUnionCache) httpDnsManager.cacheLoader$delegate.getValue())
          .withLoader(new ServerHostDbQuery(httpDnsManager, str)).withKey(str).fetch());
      CacheResult result = new CacheResult<>();
      ArrayList hostList = (ArrayList) cachedList;
      if (!hostList.isEmpty()) {
        ArrayList validList = new ArrayList<>();
        ArrayList expiredList = new ArrayList<>();
        ArrayList invalidList = new ArrayList<>();
        // Validity is tested before expiry, so an entry that is both invalid and expired lands
        // only in invalidList. Entries that fail isMatched are dropped.
        for (ServerHostInfo info : (ArrayList<ServerHostInfo>) hostList) {
          if (!info.isMatched(str, region)) {
            continue;
          }
          if (!info.isValid()) {
            invalidList.add(info);
            continue;
          }
          if (info.isExpired()) {
            expiredList.add(info);
            continue;
          }
          validList.add(info);
        }
        for (ServerHostInfo info : (ArrayList<ServerHostInfo>) invalidList) {
          hostList.remove(info);
        }
        // 没有有效项时退回到已过期的列表
        boolean expired;
        if (!validList.isEmpty()) {
          result.data = validList;
          expired = false;
        } else {
          result.data = expiredList;
          expired = true;
        }
        result.expired = expired;
      }
      Collection data = result.data;
      if (data != null && !data.isEmpty()) {
        Iterable dataItems = result.data;
        List hosts;
        if (dataItems != null) {
          ArrayList hostNameList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(dataItems, 10));
          for (ServerHostInfo info : (Iterable<ServerHostInfo>) dataItems) {
            hostNameList.add(info.getHost());
          }
          // Passing through a set drops duplicate host names before they are added; for example,
          // hosts a, a, b add only a and b.
          hosts = CollectionsKt.toList(CollectionsKt.toMutableSet(hostNameList));
        } else {
          hosts = null;
        }
        if (hosts != null) {
          HostList.hosts.addAll(hosts);
        }
        Iterable items = result.data;
        ArrayList presetHosts;
        if (items != null) {
          ArrayList nonHttpsList = new ArrayList<>();
          for (Object item : items) {
            if (!Intrinsics.areEqual("https", ((ServerHostInfo) item).getScheme())) {
              nonHttpsList.add(item);
            }
          }
          presetHosts = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(nonHttpsList, 10));
          for (ServerHostInfo info : (ArrayList<ServerHostInfo>) nonHttpsList) {
            presetHosts.add(StringsKt.replace(info.getPresetHost(), "http://", "", false));
          }
        } else {
          presetHosts = null;
        }
        if (presetHosts != null) {
          HostList.hosts.addAll(presetHosts);
        }
      }
      httpDnsManager.getLogger().i("DnsServerHost.Manager",
          new StringBuilder().append("get ip list ").append(str).append(" from cache:")
              .append(result.data).append(',').append(result).toString());
      // list stays null until the final assignment, so every early return below yields an empty
      // list.
      checkCache: {
        // A fresh, non-empty list is returned as is when no host contains a hyphen. If any host
        // does, the result is empty and no refresh is queued; for example, fresh hosts [a-b, c]
        // give an empty list.
        if (!result.expired) {
          Collection cached = result.data;
          if (cached != null && !cached.isEmpty()) {
            Iterable cachedItems = result.data;
            if (cachedItems != null) {
              Iterator iterator = cachedItems.iterator();
              do {
                if (!iterator.hasNext()) {
                  break checkCache;
                }
              } while (!StringsKt.contains(((ServerHostInfo) iterator.next()).getHost(), "-", false));
              return list == null ? CollectionsKt.<ServerHostInfo>emptyList() : list;
            }
            break checkCache;
          }
        }
        // 缓存过期或为空时, 到期后异步刷新
        if (httpDnsManager.getSpConfig().getLong("server_host.expired_at" + str, 0L) < TimeSource.now()) {
          String currentRegion = ((IDevice) httpDnsManager.deviceInfo$delegate.getValue()).getRegion();
          httpDnsManager.deviceResource.executor.execute(new ServerHostUpdateTask(httpDnsManager, str, currentRegion));
        }
        Collection cachedData = result.data;
        // Nothing cached means an empty result, though a refresh may already have been queued
        // above.
        if (cachedData == null || cachedData.isEmpty()) {
          return list == null ? CollectionsKt.<ServerHostInfo>emptyList() : list;
        }
        // Expired entries get the same hyphen test: any hyphenated host empties the result,
        // otherwise the stale list is returned. For example, expired [c] with no stored expiry
        // queues a refresh and returns [c].
        if (result.expired) {
          Iterable expiredItems = result.data;
          if (expiredItems != null) {
            Iterator iterator = expiredItems.iterator();
            do {
              if (!iterator.hasNext()) {
                break checkCache;
              }
            } while (!StringsKt.contains(((ServerHostInfo) iterator.next()).getHost(), "-", false));
            return list == null ? CollectionsKt.<ServerHostInfo>emptyList() : list;
          }
        }
      }
      list = result.data;
    }
    return list == null ? CollectionsKt.<ServerHostInfo>emptyList() : list;
  }
}
