/*
 * A message that declares a correlation id: the correlation (its description and where in the
 * message the id sits) together with the message's header and payload patterns.
 */
package io.ralraro.async.core.message

import io.ralraro.async.core.internal.message.OperationInfo
import io.ralraro.core.pattern.Pattern

data class CorrelatedMessage(private val correlation: Correlation, val header: Pattern, val payload: Pattern) {
    fun getCorrelation(): Correlation = correlation

    data class Correlation(private val summary: String?, private val operationInfo: OperationInfo) {
        fun getSummary(): String? = summary
        fun getOperationInfo(): OperationInfo = operationInfo
    }
}
