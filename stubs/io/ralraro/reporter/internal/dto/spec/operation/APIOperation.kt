/*
 * Stand-in for the maker's reporter library (io.ralraro.reporter), which no registry serves: the
 * common type of the operations that test results are reported against.
 */
package io.ralraro.reporter.internal.dto.spec.operation

interface APIOperation
