/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: one
 * test result as the CTRF report generator reads it.
 */
package io.ralraro.reporter.ctrf.model

import io.ralraro.reporter.internal.dto.spec.operation.APIOperation
import io.ralraro.reporter.model.TestResult

interface CtrfTestResultRecord {
    val duration: Long
    val specification: String?
    val testType: String
    val result: TestResult
    val rawStatus: String?
    val isWip: Boolean
    val repository: String?
    val branch: String?
    val operation: APIOperation

    fun tags(): List<String>
    fun extraFields(): CtrfTestMetadata
    fun testMessage(): String
    fun testName(): String
}
