/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * generated coverage DTO for one specification and its covered operations.
 */
package io.ralraro.reporter.generated.dto.coverage

class CoverageEntry {
    var specification: String? = null
    var type: String? = null
    var repository: String? = null
    var branch: String? = null
    var serviceType: String? = null
    var specType: String? = null
    var operations: List<AsyncAPICoverageOperation> = emptyList()

    fun withSpecification(specification: String?) = apply { this.specification = specification }
    fun withType(type: String?) = apply { this.type = type }
    fun withRepository(repository: String?) = apply { this.repository = repository }
    fun withBranch(branch: String?) = apply { this.branch = branch }
    fun withServiceType(serviceType: String?) = apply { this.serviceType = serviceType }
    fun withSpecType(specType: String?) = apply { this.specType = specType }
    fun withOperations(operations: List<AsyncAPICoverageOperation>) = apply { this.operations = operations }
}
