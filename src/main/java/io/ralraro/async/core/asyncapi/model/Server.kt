/*
 * Immutable record of a server's name, host and protocol.
 */
package io.ralraro.async.core.asyncapi.model

data class Server(val name: String, val host: String, val protocol: String)
