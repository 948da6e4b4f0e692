/*
 * Defines a closable admin contract for a broker: an availability probe, per-destination message
 * counts, and destination creation.
 */
package io.ralraro.async.core.admin2

import io.ralraro.async.core.serverconfig.AsyncClientServerConfig

interface BrokerAdmin : AutoCloseable {

    val config: AsyncClientServerConfig

    fun isAvailable(): Boolean

    fun getMessageCounts(): Map<String, Int>

    fun createDestinations(destinations: List<String>, partitions: Int = 1, replicationFactor: Short = 1.toShort())
}
