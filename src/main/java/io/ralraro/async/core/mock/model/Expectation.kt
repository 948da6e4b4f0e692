/*
 * One expectation set on a running mock: the number of valid messages that should have been seen
 * on a topic by the time the expectations are verified.
 */
package io.ralraro.async.core.mock.model

data class Expectation(
    val topic: String,
    val count: Int
)
