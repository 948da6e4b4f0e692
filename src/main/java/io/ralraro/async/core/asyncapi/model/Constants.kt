/*
 * Holds the suffix constant for example-related names.
 */
package io.ralraro.async.core.asyncapi.model

const val EXAMPLES_SUFFIX = "_examples"
