/*
 * The side the tool is acting on: running contract tests, mocking, or neither (validation).
 */
package io.ralraro.async.core

enum class ExecutionMode(val tag: String) {
    TEST("TEST"),
    MOCK("MOCK"),
    NONE("")
}
