/*
 * Schema registry settings bound from the config's schemaRegistry block; kind is required, while
 * url and credentials may be omitted and stay null.
 */
package io.ralraro.async.core.serverconfig

import com.fasterxml.jackson.annotation.JsonProperty
import io.ralraro.async.core.constants.SchemaRegistryKind

data class SchemaRegistryProps(
    @JsonProperty("kind") val kind: SchemaRegistryKind,
    @JsonProperty("url") val url: String? = null,
    @JsonProperty("username") val username: String? = null,
    @JsonProperty("password") val password: String? = null
)
