/*
 * Immutable record pairing a channel's messages, address and server names.
 */
package io.ralraro.async.core.asyncapi.model

data class Channel(val name: String, val messages: Map<String, Any>, val servers: Set<String>, val address: String) {
}
