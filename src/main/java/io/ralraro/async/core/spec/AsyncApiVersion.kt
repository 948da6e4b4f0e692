/*
 * Distinguishes AsyncAPI major versions 2 and 3.
 */
package io.ralraro.async.core.spec

enum class AsyncApiVersion {
    V2, V3
}
