/*
 * The outcome of checking a mock's expectations: success when every expected count was met,
 * otherwise one readable line per expectation that was not.
 */
package io.ralraro.async.core.mock.model

data class ExpectationVerificationResult(
    val success: Boolean,
    val errors: List<String> = emptyList()
)
