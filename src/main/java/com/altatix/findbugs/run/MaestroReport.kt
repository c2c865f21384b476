/*
 * Turns a Maestro JUnit XML report into each testcase's status, in document order, and one "name:
 * reason" line per failure element. parse rejects reports whose root is not testsuites.
 */
package com.altatix.findbugs.run

import java.nio.file.Path
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.helpers.DefaultHandler

data class MaestroReport(
  val statuses: List<String>,
  val failures: List<String>,
) {
  companion object {
    fun parse(path: Path): MaestroReport {
      val factory = DocumentBuilderFactory.newInstance()
      // Any DOCTYPE makes parsing throw, so no DTD or external entity is read.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
      val document =
        factory.newDocumentBuilder().apply {
          setErrorHandler(DefaultHandler())
        }.parse(path.toFile())
      // Any other root throws IllegalArgumentException.
      require(document.documentElement.tagName == "testsuites") { "Expected a Maestro JUnit report." }

      val testcases = document.getElementsByTagName("testcase")
      val cases = (0 until testcases.length)
        .map { testcases.item(it) as Element }
      val failures =
        buildList {
          cases.forEach { case ->
            val caseFailures = case.getElementsByTagName("failure")
            repeat(caseFailures.length) { index ->
              val failure = caseFailures.item(index) as Element
              // Prefer the failure body, fall back to its message attribute.
              val body = failure.textContent.trim().ifEmpty { failure.getAttribute("message") }
              // A case "login" with no body or message gives "login: Flow failed."
              add("${case.getAttribute("name")}: ${body.ifEmpty { "Flow failed." }}")
            }
          }
        }
      // Statuses hold one entry per testcase, empty where the attribute is absent.
      return MaestroReport(
        statuses = cases.map { it.getAttribute("status") },
        failures = failures,
      )
    }
  }
}
