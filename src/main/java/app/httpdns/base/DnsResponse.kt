package app.httpdns.base

import okhttp3.httpdns.IpInfo

class DnsResponse(val request: DnsRequest, val ipList: MutableList<IpInfo>)
