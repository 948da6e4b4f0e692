/*
 * Lifecycle contract for an in-process broker: start, optionally with properties, then stop.
 */
package io.ralraro.async.core.broker

import java.util.Properties

interface EmbeddedBroker {
    fun start(properties: Properties = Properties())

    fun stop()
}
