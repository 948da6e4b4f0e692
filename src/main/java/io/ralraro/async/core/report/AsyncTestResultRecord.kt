/*
 * Adapts an async operation exchange and its result into a CTRF test result record for reporting.
 * Constructor defaults derive the status, the raw status and the reported operation from the
 * exchange and the result. When the exchange is absent, they fall back to the actual message
 * topics and then to the unknown placeholder. fromExchange builds a record from execution
 * metadata. computeCoverageStatus folds records that share one channel and one direction into a
 * single coverage status.
 */
package io.ralraro.async.core.report

import io.ralraro.async.core.coverage.report.CoverageStatusCalculator
import io.ralraro.async.core.coverage.report.TestExecutionMetadata
import io.ralraro.async.core.exchange.AsyncResult
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.reporter.ctrf.model.CtrfTestMetadata
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import io.ralraro.reporter.internal.dto.coverage.CoverageStatus
import io.ralraro.reporter.internal.dto.spec.operation.APIOperation
import io.ralraro.reporter.model.AsyncAPIOperation
import io.ralraro.reporter.model.TestResult

/**
 * Default values are evaluated left to right, so result follows asyncResult, rawStatus follows
 * result, and the operation's direction uses whichever testType was passed. Overriding an earlier
 * argument therefore changes the later defaults. The reply channel and reply action stay null when
 * neither the exchange nor a reply message supplies them.
 */
data class AsyncTestResultRecord(
    private val operationExchange: OperationExchange?,
    private val asyncResult: AsyncResult,
    override val duration: Long,
    override val specification: String?,
    override val testType: String = "ContractTest",
    override val result: TestResult = asyncResult.toResult().testResult(),
    override val rawStatus: String? = result.toString(),
    override val isWip: Boolean = false,
    override val repository: String? = null,
    override val branch: String? = null,
    override val operation: APIOperation = AsyncAPIOperation(
        operationExchange?.direction?.forContractTest(testType).toString(),
        operationExchange?.operation?.channelName
            ?: asyncResult.actualMessage?.topic
            ?: Defaults.UNKNOWN,
        operationExchange?.operation?.operationId ?: Defaults.UNKNOWN,
        operationExchange?.replyOperation?.channelName ?: asyncResult.actualReplyMessage?.topic,
        operationExchange?.replyOperation?.action?.forContractTest(testType)?.toString()
    )
) : CtrfTestResultRecord {
    companion object {
        /**
         * Test type, result and operation are left to the constructor defaults, and the
         * specification is the canonical path of the result file.
         */
        internal fun fromExchange(metadata: TestExecutionMetadata): AsyncTestResultRecord {
            return AsyncTestResultRecord(
                operationExchange = metadata.scenario.exchange,
                asyncResult = metadata.asyncResult,
                duration = metadata.duration.elapsed,
                specification = metadata.resultFile.canonicalPath,
            )
        }

        /**
         * An empty list, or one where every record lacks an exchange, yields INVALID. Otherwise
         * records without an exchange are skipped when collecting channels and directions. For
         * example, three records on one channel with one direction go to the calculator, while
         * records spanning two channels throw.
         */
        fun computeCoverageStatus(records: List<AsyncTestResultRecord>): CoverageStatus {
            val hasInvalidRecords = records.none { it.operationExchange != null }
            if (hasInvalidRecords) return CoverageStatus.INVALID

            val asyncResults = records.map { it.asyncResult }
            val uniqueTopics = records.mapNotNull { it.operationExchange?.operation?.channelName }.toSet()
            val uniqueActions = records.mapNotNull { it.operationExchange?.direction }.toSet()

            if (uniqueTopics.size == 1 && uniqueActions.size == 1) {
                return CoverageStatusCalculator.resolveStatus(
                    results = asyncResults,
                    channel = uniqueTopics.single(),
                    action = uniqueActions.single(),
                )
            }

            throw Exception(
                "Cannot compute coverage status for a list of test result records with different topics and actions",
            )
        }
    }

    override fun tags(): List<String> = emptyList()

    /**
     * Request and response times are fixed at zero, and a missing received message becomes an
     * empty string while a missing reply stays null.
     */
    override fun extraFields(): CtrfTestMetadata {
        return CtrfTestMetadata(
            receivedRequest = asyncResult.actualMessage?.toPrettyString() ?: "",
            receivedResponse = asyncResult.actualReplyMessage?.toPrettyString(),
            requestTime = 0L,
            responseTime = 0L,
        )
    }

    override fun testMessage(): String {
        val message = StringBuilder()
        if (asyncResult.isSuccess) {
            message.append("Test has passed.")
        } else {
            message.append(asyncResult.reportText)
        }

        return message.toString()
    }

    /**
     * Records built without an exchange all share the same placeholder name.
     */
    override fun testName(): String {
        return operationExchange?.describe() ?: Defaults.UNKNOWN
    }


    /**
     * Recomputed on each read from the async result's protocols.
     */
    val protocols: Set<String>
        get() {
            return asyncResult.protocols
        }
}
