/*
 * Shared placeholder used when a channel, operation id or test name is missing.
 */
package io.ralraro.async.core.report

object Defaults {
    const val UNKNOWN = "Unknown"
}
