/*
 * Defines the typed entries that make up a hunt's log, all sharing a timestamp `at`, with Jackson
 * reading and writing them through the `type` tag mapped to the nine variant names. Every
 * constructor parameter has a default, so Kotlin generates a no-argument constructor for each
 * variant. String constants in the companion give the expected values of text fields such as
 * `how`, `by` and `answer`, but the fields stay plain strings and accept any value.
 */
package com.altatix.findbugs.hunt

import com.altatix.findbugs.check.Check
import com.altatix.findbugs.check.CheckLevel
import com.altatix.findbugs.engine.Engine
import com.altatix.findbugs.knowledge.FactKind
import com.altatix.findbugs.run.CheckStatus
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/** One entry of a hunt, serialized with a `type` tag naming its variant. */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
  JsonSubTypes.Type(HuntEntry.Started::class, name = "started"),
  JsonSubTypes.Type(HuntEntry.Planned::class, name = "planned"),
  JsonSubTypes.Type(HuntEntry.Skipped::class, name = "skipped"),
  JsonSubTypes.Type(HuntEntry.Ran::class, name = "ran"),
  JsonSubTypes.Type(HuntEntry.Reported::class, name = "reported"),
  JsonSubTypes.Type(HuntEntry.Asked::class, name = "asked"),
  JsonSubTypes.Type(HuntEntry.Learned::class, name = "learned"),
  JsonSubTypes.Type(HuntEntry.Continued::class, name = "continued"),
  JsonSubTypes.Type(HuntEntry.Ended::class, name = "ended"),
)
sealed interface HuntEntry {
  /**
   * Each variant defaults this to 0, so an entry read without `at` keeps 0.
   */
  val at: Long

  data class Started(
    override val at: Long = 0,
    val root: String = "",
    val ask: String? = null,
    val session: String? = null,
  ) : HuntEntry

  data class Planned(
    override val at: Long = 0,
    val checks: List<Check> = emptyList(),
  ) : HuntEntry

  data class Skipped(
    override val at: Long = 0,
    val check: String = "",
    val why: String = "",
  ) : HuntEntry

  /**
   * A run can name its check lines through `check`, through `checks`, or both, so readers should
   * use `lines()`; for example, check "a" with checks ["b", "a"] yields ["a", "b"].
   */
  data class Ran(
    override val at: Long = 0,
    val run: String? = null,
    val test: String = "",
    val engine: Engine? = null,
    val level: CheckLevel = CheckLevel.UI,
    val check: String? = null,
    val status: CheckStatus = CheckStatus.BLOCKED,
    val error: String? = null,
    val failures: List<String> = emptyList(),
    val by: String = AGENT,
    val startedAt: Long? = null,
    val checks: List<String> = emptyList(),
    val testHash: String? = null,
  ) : HuntEntry {
    /** Every check line this run refers to: [check] if set, then [checks], without duplicates. */
    fun lines(): List<String> = (listOfNotNull(check) + checks).distinct()
  }

  data class Reported(
    override val at: Long = 0,
    val issue: String = "",
    val title: String = "",
    val run: String = "",
    val check: String? = null,
  ) : HuntEntry

  data class Asked(
    override val at: Long = 0,
    val what: String = "",
    val name: String = "",
    val answer: String = "",
  ) : HuntEntry

  /** A fact the hunt learned. */
  data class Learned(
    override val at: Long = 0,
    val key: String = "",
    val kind: FactKind = FactKind.OTHER,
    val fact: String = "",
    val revision: Int = 1,
    val run: String? = null,
  ) : HuntEntry

  /**
   * `ask` may be null when a hunt continues without a new request.
   */
  data class Continued(
    override val at: Long = 0,
    val ask: String? = null,
  ) : HuntEntry

  /**
   * An entry without `how` counts as finished; `left` defaults to 0.
   */
  data class Ended(
    override val at: Long = 0,
    val how: String = FINISHED, // finished | interrupted
    val left: Int = 0,
    val why: String? = null,
  ) : HuntEntry

  /**
   * Kept as strings rather than enums, so deserializing an unknown value does not fail.
   */
  companion object {
    // how a hunt ended
    const val FINISHED = "finished"
    const val INTERRUPTED = "interrupted"

    // what drove a run or report
    const val AGENT = "agent"
    const val PERSON = "person"
    const val RUNNER = "runner"

    const val SIGN_IN = "sign-in"

    // an answer
    const val YES = "yes"
    const val NO = "no"
    const val NO_ANSWER = "no answer"
  }
}
