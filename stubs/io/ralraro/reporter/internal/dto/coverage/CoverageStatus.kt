/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * coverage status of one operation, written to JSON as its lower-case label.
 */
package io.ralraro.reporter.internal.dto.coverage

import com.fasterxml.jackson.annotation.JsonValue

enum class CoverageStatus(@get:JsonValue val value: String) {
    COVERED("covered"),
    NOT_IMPLEMENTED("not implemented"),
    INVALID("invalid")
}
