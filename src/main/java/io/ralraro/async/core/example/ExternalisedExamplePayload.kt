/*
 * One side (receive or send) of an externalised example file: the topic the message travels on,
 * its payload (any JSON value) and its headers.
 */
package io.ralraro.async.core.example

data class ExternalisedExamplePayload(
    val topic: String,
    val payload: Any,
    val headers: Map<String, Any> = emptyMap()
)
