/*
 * Jackson target for a whole test or mock config map, holding its server list and optional schema
 * registry block, which are empty or null when absent.
 */
package io.ralraro.async.core.serverconfig

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class AsyncClientServerConfigs(
    @JsonProperty("servers") val servers: List<AsyncClientServerConfig> = emptyList(),
    @JsonProperty("schemaRegistry") val schemaRegistryProps: SchemaRegistryProps? = null
)
