/*
 * Builds the configuration for running one spec file. The factory loads the spec in the given
 * execution mode and takes the loaded feature's resolver and spec definition. It passes both to a
 * caller-supplied function that produces the message exchangers, then stores those exchangers with
 * the file and mode.
 */
package io.ralraro.async.core.runner

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.config.SpecExecutionInfo
import io.ralraro.async.core.exchange.MessageExchanger
import io.ralraro.async.core.spec.AsyncSpec
import io.ralraro.core.Resolver
import io.ralraro.core.RalraroConfig
import java.io.File

class AsyncRunConfig(
    val specFile: File,
    val scenarios: List<MessageExchanger>,
    val executionMode: ExecutionMode,
) {
    companion object Factory {
        fun create(
            specFile: File,
            executionMode: ExecutionMode,
            verbose: Boolean,
            ralraroConfig: RalraroConfig,
            createScenarios: (AsyncSpec, Resolver) -> List<MessageExchanger>
        ): AsyncRunConfig {
            val specExecutionInfo = SpecExecutionInfo.from(specFile)
            val asyncSpec = AsyncSpec.load(specExecutionInfo, executionMode)
            val feature = asyncSpec.feature()
            val resolver = feature.resolver
            val specDefinition = feature.spec
            // The exchanger list is used exactly as createScenarios returns it, with no filtering
            // or checks.
            val scenarios = createScenarios(specDefinition, resolver)
            return AsyncRunConfig(specFile, scenarios, executionMode)
        }
    }
}
