/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * generated top-level coverage report DTO, naming the config file and listing the entries.
 */
package io.ralraro.reporter.generated.dto.coverage

class RalraroCoverageReport {
    var ralraroConfigPath: String? = null
    var apiCoverage: List<CoverageEntry> = emptyList()

    fun withRalraroConfigPath(ralraroConfigPath: String) = apply { this.ralraroConfigPath = ralraroConfigPath }
    fun withApiCoverage(apiCoverage: List<CoverageEntry>) = apply { this.apiCoverage = apiCoverage }
}
