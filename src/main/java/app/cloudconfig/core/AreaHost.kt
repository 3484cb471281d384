package app.cloudconfig.core

import app.cloudconfig.core.api.EntityAdapter
import app.cloudconfig.core.api.EntityConverter
import area.host.AreaEntity
import area.host.CloudConfig
import area.host.DynamicAreaHost

/** The area host service of an instance: the dynamic host by country, and how host-table rows become entities. */
class AreaHost : area.host.api.AreaHost {
    /**
     * Every call is passed on to this dynamic host.
     */
    private val host = DynamicAreaHost()

    override fun resolveHost() = host.resolveHost()

    override fun initialize(config: CloudConfig) = host.initialize(config)

    /**
     * A missing name or host becomes an empty string; other types get no converter.
     */
    object ConverterDefaults {
        /** Host-table rows {name, host} to [AreaEntity]. */
        val factory = EntityConverter.Factory { type ->
            if (type == AreaEntity::class.java) EntityConverter { AreaEntity(it["name"].orEmpty(), it["host"].orEmpty()) } else null
        }
    }

    /**
     * An adapter exists only when a converter covers the return type; with no argument, only a row
     * without "name" matches; no match gives null.
     */
    object AdapterDefaults {
        /** A one-argument lookup: the first row whose name is the argument (any case). */
        val factory = EntityAdapter.Factory { method, converters ->
            converters.create(method.returnType)?.let { converter ->
                EntityAdapter { rows, args ->
                    rows.firstOrNull { it["name"].equals(args?.firstOrNull() as String?, true) }?.let(converter::convert)
                }
            }
        }
    }
}
