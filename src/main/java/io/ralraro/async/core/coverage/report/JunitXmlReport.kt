/*
 * Renders executed scenarios as a JUnit XML test suite: one test case per execution, named after its
 * exchange, with a failure element carrying the report text when it did not pass.
 */
package io.ralraro.async.core.coverage.report

import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

/**
 * Builds a DOM document whose single testsuite root holds one testcase per execution, in list
 * order, and then serializes it to a string with an indenting UTF-8 transformer. The suite totals
 * are computed from the same list before any case is added.
 */
class JunitXmlReport(private val executions: List<TestExecutionMetadata>) {
    fun toXml(): String {
        val document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        val suite = document.createElement("testsuite")
        suite.setAttribute("name", "ContractTests")
        suite.setAttribute("tests", executions.size.toString())
        // Failures count every execution whose async result is not a success. With none, the
        // attribute is "0".
        suite.setAttribute("failures", executions.count { !it.asyncResult.isSuccess }.toString())
        // The suite time is a new Duration built from the sum of every execution's elapsed value,
        // so an empty list sums to 0.
        suite.setAttribute("time", Duration(executions.sumOf { it.duration.elapsed }).toDisplayString())
        document.appendChild(suite)

        executions.forEach { execution ->
            val testCase = document.createElement("testcase")
            testCase.setAttribute("name", execution.scenario.exchangeName)
            // Only the spec file's name is used, so specs with the same file name in different
            // folders share a classname.
            testCase.setAttribute("classname", execution.resultFile.name)
            testCase.setAttribute("time", execution.duration.toDisplayString())
            // A passing case gets no child element. A failing one carries the report text as the
            // failure's text content.
            if (!execution.asyncResult.isSuccess) {
                val failure = document.createElement("failure")
                failure.setAttribute("message", "Test failed")
                failure.textContent = execution.asyncResult.reportText
                testCase.appendChild(failure)
            }
            suite.appendChild(testCase)
        }

        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        val writer = StringWriter()
        // Runs only after every test case is appended, so the output holds the complete suite.
        transformer.transform(DOMSource(document), StreamResult(writer))
        return writer.toString()
    }
}
