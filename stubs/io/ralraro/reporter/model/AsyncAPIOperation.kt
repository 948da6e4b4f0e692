/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * AsyncAPI operation a test result is reported against, with its optional reply side.
 */
package io.ralraro.reporter.model

import io.ralraro.reporter.internal.dto.spec.operation.APIOperation

data class AsyncAPIOperation(
    val action: String,
    val channel: String,
    val operationId: String,
    val replyChannel: String?,
    val replyAction: String?
) : APIOperation
