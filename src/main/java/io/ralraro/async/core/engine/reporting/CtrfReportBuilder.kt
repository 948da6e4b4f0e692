/*
 * Prepares what the CTRF and coverage reports say about specifications: build keeps the spec
 * configs that results were reported against, and findSource tells where a spec file comes from
 * according to the Ralraro config.
 */
package io.ralraro.async.core.engine.reporting

import io.ralraro.core.RalraroConfig
import io.ralraro.core.report.CtrfSpecConfig
import io.ralraro.reporter.ctrf.model.CtrfTestResultRecord
import java.io.File

object CtrfReportBuilder {
    /**
     * Keeps one config per specification that has at least one result, in the order given.
     */
    fun build(results: List<CtrfTestResultRecord>, specConfigs: List<CtrfSpecConfig>): List<CtrfSpecConfig> {
        val reported = synchronized(results) { results.mapNotNull { it.specification }.toSet() }
        return specConfigs.filter { it.specification in reported }.distinctBy { it.specification }
    }

    /**
     * The config lists specs only as local paths, so the source is the file system, without a
     * repository or branch. Its test section is the config's test spec that is the given file,
     * and is null when there is none.
     */
    fun findSource(fileName: String, config: RalraroConfig): SpecSource {
        return SpecSource(
            provider = SourceProvider.filesystem,
            repository = null,
            branch = null,
            test = config.testSpecPaths().map { TestSection(listOf(it)) }.filter { it.contains(fileName) }.ifEmpty { null }
        )
    }
}

enum class SourceProvider {
    filesystem
}

data class SpecSource(
    val provider: SourceProvider,
    val repository: String?,
    val branch: String?,
    val test: List<TestSection>?
)

/**
 * A group of spec paths; contains matches on the file name of each path.
 */
class TestSection(private val specPaths: List<String>) {
    fun contains(fileName: String): Boolean = specPaths.any { File(it).name == fileName }

    fun specs(): List<String> = specPaths
}
