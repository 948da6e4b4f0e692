/*
 * What one executed scenario left behind: the exchanger that ran it, its async result and how long
 * it took. The result file is the spec file the scenario's exchange came from.
 */
package io.ralraro.async.core.coverage.report

import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange.MessageExchanger
import io.ralraro.core.Result
import java.io.File

data class TestExecutionMetadata(
    val scenario: MessageExchanger,
    val asyncResult: AsyncResult,
    val duration: Duration
) {
    val resultFile: File
        get() = scenario.exchange.specFile

    fun result(): Result = asyncResult.toResult()

    companion object {
        fun create(scenario: MessageExchanger, asyncResult: AsyncResult, duration: Duration): TestExecutionMetadata =
            TestExecutionMetadata(scenario, asyncResult, duration)
    }
}
