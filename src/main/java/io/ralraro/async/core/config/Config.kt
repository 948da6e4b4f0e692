/*
 * Run configuration: which spec files to test or stub, as listed in ralraro.yaml, and the extra
 * Kafka client properties that a run may pass on.
 */
package io.ralraro.async.core.config

import io.ralraro.core.RalraroConfig
import io.ralraro.core.getConfigFilePath
import java.io.File

/**
 * One spec file of a run: the file, the configuration file that named it (null when it came from
 * elsewhere), and the path as written in that configuration.
 */
data class SpecExecutionInfo(val file: File, val configFile: File?, val filePathFromConfig: String) {
    /**
     * The path as the configuration's per-spec sections are keyed: normalized, with '/' separators.
     */
    val normalizedFilePathFromConfig: String
        get() = File(filePathFromConfig).normalize().path.replace(File.separatorChar, '/')

    companion object {
        fun from(file: File): SpecExecutionInfo = SpecExecutionInfo(file, null, file.path)
    }
}

data class AsyncExternalConfig(
    val producerProperties: Map<String, Any> = emptyMap(),
    val consumerProperties: Map<String, Any> = emptyMap()
)

fun ralraroConfig(): RalraroConfig = RalraroConfig.load(File(getConfigFilePath()))

fun testSpecExecutionInfos(): List<SpecExecutionInfo> = ralraroConfig().let { config ->
    config.testSpecPaths().map { config.specExecutionInfo(it) }
}

fun stubSpecExecutionInfos(): List<SpecExecutionInfo> = ralraroConfig().let { config ->
    config.stubSpecPaths().map { config.specExecutionInfo(it) }
}

private fun RalraroConfig.specExecutionInfo(path: String): SpecExecutionInfo {
    val file = File(path).let { if (it.isAbsolute) it else File(configFile.absoluteFile.parentFile, path) }
    return SpecExecutionInfo(file, configFile, path)
}
