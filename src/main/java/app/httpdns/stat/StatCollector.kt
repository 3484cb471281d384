package app.httpdns.stat

/** Collects statistics of the HTTP DNS client; handed to DnsServiceClient. */
interface StatCollector
