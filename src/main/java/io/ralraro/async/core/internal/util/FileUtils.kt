/*
 * Small file helpers for writing reports.
 */
package io.ralraro.async.core.internal.util

import java.io.File

object FileUtils {
    /**
     * Creates missing parent directories and replaces any earlier content.
     */
    fun writeToFile(content: String, path: String): File {
        val file = File(path)
        file.absoluteFile.parentFile.mkdirs()
        file.writeText(content)
        return file
    }
}
