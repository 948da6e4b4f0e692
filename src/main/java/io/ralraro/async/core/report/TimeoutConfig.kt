/*
 * Holds two wait timeouts, each read from a system property, falling back to 0 when unset or not
 * numeric.
 */
package io.ralraro.async.core.report

data class TimeoutConfig(
    val messageWaitTimeout: Long = runCatching { System.getProperty("RALRARO_ASYNC_REPLY_TIMEOUT").toLong() }.getOrDefault(0L),
    val timeToWaitForSubscriberToBeReady: Long = runCatching { System.getProperty("RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY").toLong() }.getOrDefault(0L)
)
