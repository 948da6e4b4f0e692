/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * extra fields a CTRF test entry carries, i.e. what was received and when.
 */
package io.ralraro.reporter.ctrf.model

data class CtrfTestMetadata(
    val receivedRequest: String,
    val receivedResponse: String?,
    val requestTime: Long,
    val responseTime: Long
)
