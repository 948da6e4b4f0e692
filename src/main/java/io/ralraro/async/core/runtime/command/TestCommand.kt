/*
 * A picocli command that runs the ContractTests class through the JUnit Platform launcher. Its
 * options are first written into system properties: the examples and overlay ones only when given,
 * and the reply timeout and subscriber wait always. A ResultListener is registered before
 * execution and finished in the finally block. An exception during setup or execution prints the
 * stack trace and exits the process with status 1.
 */
package io.ralraro.async.core.runtime.command

import io.ralraro.async.core.ExecutionMode
import io.ralraro.async.core.debugLogWithTag
import java.io.File
import java.util.concurrent.Callable
import kotlin.system.exitProcess
import org.junit.platform.engine.discovery.DiscoverySelectors
import org.junit.platform.launcher.core.LauncherDiscoveryRequestBuilder
import org.junit.platform.launcher.core.LauncherFactory
import picocli.CommandLine.Command
import picocli.CommandLine.Option

@Command(
    name = "test",
    mixinStandardHelpOptions = true,
    description = ["Runs contract test for async messaging protocols"]
)
/**
 * Returns Unit, so failure is reported through exitProcess rather than a return code.
 */
class TestCommand : Callable<Unit> {

    @Option(names = ["--verbose", "-v"], description = ["Enable verbose logging"], defaultValue = "false")
    var verbose: Boolean = false

    @Option(names = ["--examples"], required = false, description = ["Directory in which examples may be found"])
    var examplesDir: String? = null

    @Option(names = ["--overlay"], required = false, description = ["Overlay file"])
    var overlayFile: File? = null

    /**
     * Passed on as a string in the RALRARO_ASYNC_REPLY_TIMEOUT system property.
     */
    @Option(names = ["--reply-timeout"], description = ["Maximum time in milliseconds to wait for a reply message on the reply topic"], defaultValue = "10000")
    var replyTimeoutMs: Long = 10000

    /**
     * Passed on as a string in a system property; the default is 0.
     */
    @Option(names = ["--subscriber-readiness-wait-time"], description = ["Time in milliseconds to wait for subscriber to be ready"], defaultValue = "0")
    var subscriberReadinessWaitTimeMs: Long = 0

    override fun call() {
        VerboseLogging.configure(verbose)

        // Created before the try so the finally block can call finish on it.
        val resultListener = ResultListener()

        try {
            examplesDir?.let {
                System.setProperty("RALRARO_KAFKA_EXAMPLES_DIR", it)
            }

            overlayFile?.let {
                System.setProperty("RALRARO_OVERLAY_FILE", it.absolutePath)
            }

            // Always set, even with defaults, so these properties carry this command's values on
            // every run.
            System.setProperty("RALRARO_ASYNC_REPLY_TIMEOUT", replyTimeoutMs.toString())
            System.setProperty("RALRARO_ASYNC_TIME_TO_WAIT_FOR_SUBSCRIBER_TO_BE_READY", subscriberReadinessWaitTimeMs.toString())

            logExamplesDir()

            val launcher = LauncherFactory.create()
            val request = LauncherDiscoveryRequestBuilder.request()
                .selectors(DiscoverySelectors.selectClass(ContractTests::class.java))
                .build()
            launcher.discover(request)
            // Registered before execute so the listener receives that run's events.
            launcher.registerTestExecutionListeners(resultListener)
            launcher.execute(request)
        } catch (e: Throwable) {
            e.printStackTrace()
            exitProcess(1)
        } finally {
            // Runs after a normal execute, or after a setup failure is caught.
            resultListener.finish()
        }
    }

    private fun logExamplesDir() {
        // Reads the property back, so the log shows the value in effect, which may be null.
        val examplesDir = System.getProperty("RALRARO_KAFKA_EXAMPLES_DIR")
        debugLogWithTag("EXAMPLES_DIR is set as $examplesDir", ExecutionMode.TEST)
    }
}
