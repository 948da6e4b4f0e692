/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * outcome of one test as the reports record it.
 */
package io.ralraro.reporter.model

enum class TestResult {
    Success,
    Failed
}
