/*
 * Gathers the outcome of every test the JUnit Platform runs for TestCommand. finish prints a summary
 * and exits the process with status 1 when a test failed or when no test ran at all.
 */
package io.ralraro.async.core.runtime.command

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.consoleLog
import io.ralraro.async.core.consoleLogWithTag
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.system.exitProcess
import org.junit.platform.engine.TestExecutionResult
import org.junit.platform.launcher.TestExecutionListener
import org.junit.platform.launcher.TestIdentifier

class ResultListener : TestExecutionListener {
    private val results = ConcurrentLinkedQueue<Pair<TestIdentifier, TestExecutionResult>>()

    /**
     * Containers, such as the test class and the test factory, also finish; only their failures
     * are kept, since a failing factory means its tests never ran.
     */
    override fun executionFinished(testIdentifier: TestIdentifier, testExecutionResult: TestExecutionResult) {
        if (testIdentifier.isTest || testExecutionResult.status != TestExecutionResult.Status.SUCCESSFUL) {
            results.add(testIdentifier to testExecutionResult)
        }
    }

    fun finish() {
        val tests = results.filter { (identifier, _) -> identifier.isTest }
        val passed = tests.count { (_, result) -> result.status == TestExecutionResult.Status.SUCCESSFUL }
        val failures = results.filter { (_, result) -> result.status != TestExecutionResult.Status.SUCCESSFUL }

        consoleLogWithTag("Tests run: ${tests.size}, passed: $passed, failed: ${failures.size}", ExecutionMode.TEST)
        failures.forEach { (identifier, result) ->
            consoleLog("  FAILED ${identifier.displayName}: ${result.throwable.map { it.message }.orElse(null) ?: result.status}")
        }

        if (failures.isNotEmpty() || tests.isEmpty()) exitProcess(1)
    }
}
