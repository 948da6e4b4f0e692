/*
 * Bundles a spec with its resolver and, optionally, a fixed list of operation exchanges. It
 * produces copies whose exchanges incorporate externalised examples.
 */
package io.ralraro.async.core.spec

import io.ralraro.async.core.example.ExternalisedExample
import io.ralraro.async.core.exchange2.OperationExchange
import io.ralraro.core.Resolver
import java.io.File

data class AsyncFeatureMetadata (
    val specFile: File,
    val resolver: Resolver,
    val spec: AsyncSpec,
    private val operationExchanges: List<OperationExchange>? = null,
) {
    /**
     * Without a stored list, exchanges are loaded from the spec on every access rather than
     * cached.
     */
    val resolvedOperationExchanges: List<OperationExchange> get() = operationExchanges ?: spec.loadExchanges(resolver)

    fun withExamples(
        examples: List<ExternalisedExample>
    ): AsyncFeatureMetadata {
        val updatedExchanges = ExternalisedExample.externalExamplesBasedOperationExchanges(
            resolver = this.resolver,
            specFile = this.specFile,
            executionMode = this.spec.executionMode,
            operationExchanges = this.resolvedOperationExchanges,
            examples = examples
        )

        // The copy stores the updated list, so later reads of resolvedOperationExchanges skip
        // reloading from the spec.
        return copy(operationExchanges = updatedExchanges)
    }

    /**
     * The exchanges of the externalised examples (beside the spec or in the --examples folder) when
     * there are any; otherwise the spec's own.
     */
    fun withExternalisedExamples(): AsyncFeatureMetadata =
        ExternalisedExample.loadAllExamples(specFile, spec.executionMode).takeIf { it.isNotEmpty() }?.let(::withExamples) ?: this
}
