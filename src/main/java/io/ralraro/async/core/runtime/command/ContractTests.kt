/*
 * The JUnit test class that TestCommand launches: its test factory hands JUnit the dynamic tests
 * built by AsyncTestRunner, whose AsyncReportExtension writes the reports after the run.
 */
package io.ralraro.async.core.runtime.command

import io.ralraro.async.core.report.AsyncTestRunner
import java.util.stream.Stream
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.TestFactory

class ContractTests : AsyncTestRunner {
    @TestFactory
    fun contractTests(): Stream<DynamicTest> = runTests()
}
