/*
 * Holds the display name constant for the async protocol, "Async".
 */
package io.ralraro.async.core.cli

object ProtocolConstants {
    const val PROTOCOL_NAME = "Async"
}
