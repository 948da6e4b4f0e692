package io.ralraro.async.core.message

/**
 * Key names used when pretty-printing a message.
 */
data class PrettyPrintMetadata(
    val timestampKey: String = "Timestamp",
    val payloadKey: String = "Payload",
    val headersKey: String = "Headers"
)
