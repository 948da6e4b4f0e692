/*
 * Holds an elapsed time in milliseconds and formats it as seconds.
 */
package io.ralraro.async.core.coverage.report

data class Duration(val elapsed: Long) {
    constructor(start: Long, end: Long) : this (end - start)

    // Elapsed milliseconds shown as seconds with a three-digit fraction
    fun toDisplayString(): String {
        // For example, 1234 gives 1.234 and 5 gives 0.005.
        return "${elapsed/1000}.${(elapsed % 1000).toString().padStart(3, '0')}"
    }
}
