// Stand-in for the network SDK's CacheResult (com.heytap.common.bean): entries read from a cache, and whether they are stale.
package com.heytap.common.bean;

import java.util.List;

public class CacheResult<T> {
    public List<T> data;
    public boolean expired;

    @Override public String toString() {
        return "CacheResult(data=" + data + ", expired=" + expired + ")";
    }
}
