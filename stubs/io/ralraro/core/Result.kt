/*
 * Stand-in for the maker's core library Result, which no registry serves: the outcome of matching a
 * value against a pattern. A Failure carries its message, the failure that caused it and the key
 * path (breadcrumb) where it happened; several failures can be gathered into one. reportString
 * renders every failure with its path, one block each.
 */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException

sealed class Result {
    abstract fun isSuccess(): Boolean
    abstract fun reportString(): String

    class Success : Result() {
        override fun isSuccess(): Boolean = true
        override fun reportString(): String = ""
    }

    class Failure(
        val message: String = "",
        val cause: Failure? = null,
        val breadCrumb: String = "",
        val failures: List<Failure> = emptyList()
    ) : Result() {
        override fun isSuccess(): Boolean = false

        fun breadCrumb(crumb: String): Failure = Failure(message, cause, joinPath(crumb, breadCrumb), failures)

        fun toException(): ContractException = ContractException(reportString())

        override fun reportString(): String = reportLines(emptyList()).joinToString("\n\n")

        private fun reportLines(parentPath: List<String>): List<String> {
            val path = if (breadCrumb.isEmpty()) parentPath else parentPath + breadCrumb
            if (failures.isNotEmpty()) return failures.flatMap { it.reportLines(path) }
            val chain = generateSequence(this) { it.cause }.toList()
            if (chain.size > 1 && chain.last().failures.isNotEmpty())
                return chain.last().reportLines(path + chain.drop(1).dropLast(1).map { it.breadCrumb }.filter { it.isNotEmpty() })
            val fullPath = (path + chain.drop(1).map { it.breadCrumb }).filter { it.isNotEmpty() }
            val text = chain.map { it.message }.filter { it.isNotBlank() }.joinToString("\n").prependIndent("   ")
            return listOf(if (fullPath.isEmpty()) text else ">> ${fullPath.joinToString(".").replace(".[", "[")}\n\n$text")
        }

        override fun toString(): String = reportString()
    }

    override fun toString(): String = if (isSuccess()) "Success" else reportString()

    companion object {
        fun fromFailures(failures: List<Failure>): Result = when (failures.size) {
            0 -> Success()
            1 -> failures.single()
            else -> Failure(failures = failures)
        }

        private fun joinPath(outer: String, inner: String): String = when {
            outer.isEmpty() -> inner
            inner.isEmpty() -> outer
            else -> "$outer.$inner"
        }
    }
}
