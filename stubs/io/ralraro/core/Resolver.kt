/*
 * Stand-in for the maker's core library Resolver, which no registry serves: holds the named patterns
 * of a spec (so references can be looked up by name) and the rule for keys an object pattern does not
 * declare.
 */
package io.ralraro.core

import io.ralraro.core.pattern.ContractException
import io.ralraro.core.pattern.Pattern
import io.ralraro.core.pattern.UnexpectedKeyCheck
import io.ralraro.core.pattern.ValidateUnexpectedKeys
import io.ralraro.core.value.Value

class Resolver(
    val newPatterns: Map<String, Pattern> = emptyMap(),
    val unexpectedKeyCheck: UnexpectedKeyCheck = ValidateUnexpectedKeys
) {
    fun withUnexpectedKeyCheck(check: UnexpectedKeyCheck): Resolver = Resolver(newPatterns, check)

    fun withPatterns(patterns: Map<String, Pattern>): Resolver = Resolver(newPatterns + patterns, unexpectedKeyCheck)

    fun getPattern(name: String): Pattern =
        newPatterns[name] ?: newPatterns[name.removeSurrounding("(", ")")]
        ?: throw ContractException("Pattern $name is not defined")

    fun matchesPattern(name: String?, pattern: Pattern, value: Value): Result {
        val result = pattern.matches(value, this)
        return if (name != null && result is Result.Failure) result.breadCrumb(name) else result
    }

    fun generate(pattern: Pattern): Value = pattern.generate(this)
}

/** Example values declared while turning values into types; kept by name. */
data class ExampleDeclarations(val examples: Map<String, String> = emptyMap())
