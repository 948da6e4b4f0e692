/*
 * Pairs a protocol name and host with async feature metadata.
 */
package io.ralraro.async.core.admin

import io.ralraro.async.core.spec.AsyncFeatureMetadata

data class ServerWithFeatureMetadata(
    val protocol: String,
    val host: String,
    val featureMetadata: AsyncFeatureMetadata
)
