/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * generated coverage DTO for one AsyncAPI channel and action, filled through its with-setters.
 */
package io.ralraro.reporter.generated.dto.coverage

import io.ralraro.reporter.internal.dto.coverage.CoverageStatus

class AsyncAPICoverageOperation {
    var operation: String? = null
    var channel: String? = null
    var action: String? = null
    var coverageStatus: CoverageStatus? = null
    var count: Int? = null

    fun withOperation(operation: String) = apply { this.operation = operation }
    fun withChannel(channel: String) = apply { this.channel = channel }
    fun withAction(action: String) = apply { this.action = action }
    fun withCoverageStatus(coverageStatus: CoverageStatus) = apply { this.coverageStatus = coverageStatus }
    fun withCount(count: Int) = apply { this.count = count }
}
