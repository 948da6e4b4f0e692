/*
 * Supplies the current instant that pretty-printed messages are stamped with.
 */
package io.ralraro.async.core.message

import java.time.Instant

object Timestamps {
    const val TIMESTAMP_KEY = "TIMESTAMP"

    fun now(): Instant = Instant.now()
}
