// Stand-in for the network SDK's DomainUnitEntity (com.heytap.httpdns.domainUnit): the unit set a host belongs to (row of dn_unit_set).
package com.heytap.httpdns.domainUnit

class DomainUnitEntity(
    var dnUnitSet: String,
    val expiredAt: Long,
    val host: String,
    var aug: String? = null,
    var adg: String? = null,
    val _id: Long = 0
) {
    override fun toString() = "DomainUnitEntity(host=$host, dnUnitSet=$dnUnitSet, aug=$aug, adg=$adg)"
}
