/*
 * Stand-in for the maker's core library configuration (io.ralraro.core.RalraroConfig), which no
 * registry serves. It reads ralraro.yaml:
 *
 *   test:                       # specs run by `test`
 *     - specType: asyncapi
 *       specs: [orders.yaml]
 *       config:                 # optional: servers and schemaRegistry for these specs
 *         servers:
 *           - { host: "localhost:9092", protocol: kafka }
 *   stub:                       # specs served by `stub` / `virtualize`, same shape
 *     - specType: asyncapi
 *       specs: [orders.yaml]
 *   responseValueValidation: true   # optional, default true
 */
package io.ralraro.core

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import java.io.File

class RalraroConfig(val configFile: File, private val content: Map<String, Any?>) {
    fun testSpecPaths(): List<String> = sections("test").flatMap { specsOf(it) }

    fun stubSpecPaths(): List<String> = sections("stub").flatMap { specsOf(it) }

    /**
     * The config block of the test section that lists this spec for the spec type; empty if none.
     */
    fun testConfigFor(specPath: String, specType: String): Map<String, Any> = configFor("test", specPath, specType)

    fun stubConfigFor(specPath: String, specType: String): Map<String, Any> = configFor("stub", specPath, specType)

    fun isResponseValueValidationEnabled(): Boolean = content["responseValueValidation"] as? Boolean ?: true

    @Suppress("UNCHECKED_CAST")
    private fun sections(key: String): List<Map<String, Any?>> =
        (content[key] as? List<*>)?.filterIsInstance<Map<String, Any?>>() ?: emptyList()

    private fun specsOf(section: Map<String, Any?>): List<String> =
        (section["specs"] as? List<*>)?.map { it.toString() } ?: emptyList()

    @Suppress("UNCHECKED_CAST")
    private fun configFor(key: String, specPath: String, specType: String): Map<String, Any> {
        val wanted = normalize(specPath)
        return sections(key).firstOrNull { section ->
            (section["specType"]?.toString() ?: "asyncapi").equals(specType, ignoreCase = true) &&
                    specsOf(section).any { normalize(it) == wanted }
        }?.get("config") as? Map<String, Any> ?: emptyMap()
    }

    private fun normalize(path: String) = File(path).normalize().path.replace(File.separatorChar, '/')

    companion object {
        /**
         * A missing file is an empty configuration.
         */
        @Suppress("UNCHECKED_CAST")
        fun load(file: File): RalraroConfig {
            if (!file.exists()) return RalraroConfig(file, emptyMap())
            val content = ObjectMapper(YAMLFactory()).readValue(file, Map::class.java) as Map<String, Any?>? ?: emptyMap()
            return RalraroConfig(file, content)
        }
    }
}

/**
 * ralraro.yaml in the working directory, unless the system property or environment variable
 * RALRARO_CONFIG_FILE names another file.
 */
fun getConfigFilePath(): String =
    System.getProperty("RALRARO_CONFIG_FILE") ?: System.getenv("RALRARO_CONFIG_FILE") ?: "ralraro.yaml"
