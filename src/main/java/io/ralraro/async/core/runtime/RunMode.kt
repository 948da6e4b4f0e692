/*
 * Enumerates the two run modes, mocking and testing.
 */
package io.ralraro.async.core.runtime

enum class RunMode {
    MOCK,
    TEST,
}
