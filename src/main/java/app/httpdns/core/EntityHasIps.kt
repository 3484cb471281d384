/*
 * Accepts a parsed domain-unit response only when it has an entity and a non-empty IP list, and
 * refreshAddressInfo uses it as the validator.
 */
package app.httpdns.core

import com.heytap.httpdns.domainUnit.DomainUnitEntity
import okhttp3.httpdns.IpInfo

object EntityHasIps : Function1<Pair<DomainUnitEntity?, List<IpInfo>?>?, Boolean> {
        override fun invoke(entityPair: Pair<DomainUnitEntity?, List<IpInfo>?>?): Boolean {
            return entityPair?.first != null && !entityPair.second.isNullOrEmpty()
        }
    }
