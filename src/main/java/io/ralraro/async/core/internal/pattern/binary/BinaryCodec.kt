/*
 * Implemented by a payload Pattern whose messages travel as raw bytes (for instance Avro): encode
 * turns the bytes into readable text for reports and matching, decode turns them into the Value
 * that the pattern matches.
 */
package io.ralraro.async.core.internal.pattern.binary

import io.ralraro.core.value.Value

interface BinaryCodec {
    fun encode(bytes: ByteArray): String
    fun decode(bytes: ByteArray): Value
}
