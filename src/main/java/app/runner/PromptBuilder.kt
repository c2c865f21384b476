/*
 * Turns a hunt's scope and settings into plain-text instructions for a coding agent, each public
 * function returning one finished string built with buildString. There are two families. One
 * writes every step as a shell command built from `cmd`. The other names `fb_` tool calls instead
 * and takes no `cmd`. Each family has its own private helpers that describe the scope and the
 * lenses, and these are spliced into the test prompt at fixed points. engineRule is shared by both
 * families and by the engine-change message. Nothing is stored between calls, so the same
 * arguments always give the same text.
 */
package app.runner

import com.altatix.findbugs.HuntScope
import com.altatix.findbugs.Lens
import com.altatix.findbugs.WebEngine
import com.altatix.findbugs.requirement.Requirement

/**
 * Builds the prompt handed to a coding agent. The prompt tells the agent what to find out and
 * how to report it, and hands it every command it needs.
 */
object PromptBuilder {

    /** The prompt for a test session over the changes in scope. */
    fun testPrompt(
        ask: String?,
        base: String?,
        head: String?,
        cmd: String,
        engine: WebEngine,
        scope: HuntScope,
    ): String {
        // Held in a local so that the null check in the `when` below smart-casts it, which lets
        // the branch read `pr.title` directly.
        val pr = scope.pr
        // An ask that is only whitespace counts as none. The fallbacks are checked in order: a
        // pull request wins over uncommitted changes, and those win over a base-and-head range.
        val what = ask?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            pr != null -> {
                // A pull request with no title gives an empty heading, so the sentence reads "Test
                // the pull request locally."; with the title Login fix it reads `Test the pull
                // request "Login fix" locally.`
                val heading = pr.title?.let { " \"$it\"" }.orEmpty()
                "Test the pull request$heading locally."
            }
            scope.changes -> "Test my uncommitted changes locally."
            // Both ends must be given. A base without a head falls through to the generic folder
            // sentence.
            base != null && head != null ->
                "Test what changed between `$base` and `$head` locally."
            else -> "Test what changed in this folder locally; with no changes, its main flows."
        }
        // The ask comes first and is set off from the instructions by a blank line and a "---"
        // rule. Every later sentence ends with a space, so the appended pieces run together as one
        // paragraph.
        return buildString {
            append("$what\n\n")
            append("---\n")
            // The agent has to do the proving, not review the code.
            append("Test the changes the way their developer would, by running tests, not by reviewing code. ")
            // What earlier hunts recorded about the app, read before anything is planned.
            append("Start by running `$cmd guide` and follow it, then `$cmd knowledge .`: what earlier hunts learned about this app by running it. ")
            // The skill names here are fixed text and are not read from anywhere, so a new skill
            // only reaches the agent if it is added to this sentence.
            append("Before you write a kind of test, use its skill (`$cmd guide <skill>`: unit-kotlin, unit-go, unit-typescript, unit-python, unit-rust, playwright, maestro). ")
            // The lens paragraph sits before the plan step because it tells the agent what to look
            // at while planning. It is empty when every lens is off and the scope has no own
            // skills.
            append(describeLenses(scope, cmd))
            // The three levels are written out here as plain words; the agent is expected to use
            // them in the plan it records.
            append("Then plan first with `$cmd plan` (each change, the cheapest level that shows it, UNIT, INTEGRATION or UI, and why), run the project's existing tests of the changed files, naming each line one of them already shows: that line needs no new test. ")
            append("Only for a line no existing test shows, write the smallest test at its level and run it naming its line: the project's own tests with `$cmd test`, a browser test with `$cmd run`. ")
            append("A browser test is only for what the screen alone shows. ")
            append("Finish from `$cmd hunt`, and report what the runs show, bugs included. ")
            append("Keep what a run teaches you about the app (how it starts, how a test signs in, the onboarding, a control's name) with `$cmd learn`, updating a fact that turned out wrong. ")
            // engineRule returns a sentence with no trailing space, so one is added here to keep
            // the next sentence apart.
            append("${engineRule(engine)} ")
            // "its" refers to the guide named in the earlier `guide` sentence, so this line
            // depends on that sentence coming first.
            append("Talk to me in short, plain sentences, as its \"How you talk to the person\" says. ")
            // The scope paragraph can carry the pull request description with its own line breaks,
            // which then sit inside this instruction paragraph.
            append(describeScope(scope, cmd))
            append("Stay in this folder: read, search and write nothing outside it. ")
            append("Never end the hunt because a `$cmd` command failed: do what its error says and go on. ")
            append("If your sandbox blocks one, ask me for the permission to run it, as your CLI lets you. ")
            append("If no runner starts the app, or none can be started from here, start it yourself the way the project does, or ask me to. ")
            // The last sentence has no trailing space because nothing is appended after it.
            append("Do not look into the command, its script or where it comes from, and do not try to repair it.")
        }
    }

    /** What the hunt is about: the pull request, the uncommitted changes, the branch checked out
     *  and the requirements. */
    private fun describeScope(scope: HuntScope, cmd: String): String = buildString {
        // Each part of the scope paragraph is independent. A pull request, uncommitted changes, a
        // checkout outcome and requirements can all appear together, always in this order.
        scope.pr?.let { pr ->
            append("The pull request")
            pr.title?.let { append(" \"$it\"") }
            pr.url?.let { append(" ($it)") }
            // The base and head come from the pull request itself, not from the `base` and `head`
            // arguments of testPrompt.
            append(" changes `${pr.base}` into `${pr.head}`: `$cmd changes . ${pr.base} ${pr.head}` lists what it changed. ")
            // A description that is only whitespace counts as absent and adds nothing. Otherwise
            // the trimmed text is used.
            pr.body?.trim()?.takeIf { it.isNotEmpty() }?.let { body ->
                // Past a point the description is read from the pull request where it is kept,
                // rather than piped in here whole.
                if (body.length <= 30_000) {
                    // A body of up to 30,000 characters, the limit included, is carried whole,
                    // framed by blank lines.
                    append("Its description says what it means to do:\n\n${body}\n\n")
                } else {
                    val kept = pr.url?.let { " at $it" } ?: " where the pull request is kept"
                    // For a 45,000-character body only the count and where to read it are sent.
                    // With no url, the sentence ends "read it whole where the pull request is
                    // kept".
                    append("Its description is ${body.length} characters, too long to carry here, so none of it is in this message: read it whole$kept before you plan. ")
                }
            }
        }
        if (scope.changes) {
            append("The uncommitted changes are what `$cmd changes .` lists. ")
        }
        when {
            // The cases are exclusive and checked in order, so a set branch wins even when
            // `refused` is also set. When both `branch` and `head` are null, nothing is said about
            // the checkout.
            scope.branch != null -> append("I checked out `${scope.branch}` in this folder, so the app you start runs these changes. ")
            // The checkout was refused: the folder still runs what was checked out before.
            scope.head != null && scope.refused != null ->
                append(
                    "I could not check out `${scope.head}` here: ${scope.refused.trim()} " +
                        "Nothing was switched, and my uncommitted changes are untouched. So what this folder runs is what is checked out now, not that branch: say so to me in one line before you test, test what of the changes it has, and say plainly what you could not test because of it. " +
                        "Never commit, stash, reset or check out anything yourself. ",
                )
            // A head that is not a branch here: nothing was checked out.
            scope.head != null ->
                append("`${scope.head}` is not a branch in this folder, so nothing was checked out: before you test, check that what is checked out has the changes, and say so if it does not. ")
        }
        // One requirement reads "a requirement" and three read "3 requirements". The titles follow
        // in parentheses.
        if (scope.requirements.isNotEmpty()) {
            val count = scope.requirements.size
            val noun = if (count == 1) "a requirement" else "$count requirements"
            // joinToString uses ", " by default, so two titles appear as "A", "B", each in quotes
            // from requirementTitle.
            append("I gave $noun for this app (${scope.requirements.joinToString { it.requirementTitle() }}): " +
                "`$cmd requirements .` lists them with their ids, and a file among them is read where it is. " +
                "Read them before you decide what to test: a bug is the app not doing what they say, and each bug you report cites the one it breaks. ")
            // `named` holds requirement ids. Filtering the requirement list keeps the list's own
            // order and drops any id that matches no requirement.
            val named = scope.requirements.filter { scope.named.contains(it.id) }
            if (named.isNotEmpty()) {
                // Two named requirements read `"A" (`r1`) and "B" (`r2`)`.
                append("Start with ${named.joinToString(" and ") { it.requirementTitleAndId() }}, which I named. ")
            }
        }
    }

    /** Which lenses to look through, which are turned off, and the user's own skills. */
    private fun describeLenses(scope: HuntScope, cmd: String): String = buildString {
        // Active lenses keep the declaration order of Lens.entries, whatever order `lensesOff`
        // has.
        val active = Lens.entries.filter { it !in scope.lensesOff }
        if (active.isNotEmpty()) {
            // "each lens" is used only when no lens is off, that is, when the active count equals
            // the entry count. With even one lens off, the wording becomes "these lenses".
            append("While you plan, after a line for each thing the change does differently, look at it through ${if (active.size == Lens.entries.size) "each lens" else "these lenses"} of the `lenses` skill (`$cmd guide lenses`): " +
                "${active.joinToString { it.id }}")
            if (scope.lensesOff.isNotEmpty()) {
                // The off lenses are also taken from Lens.entries, so they too are listed in
                // declaration order.
                val off = Lens.entries.filter { it in scope.lensesOff }
                // The pronoun follows the size of `lensesOff`: one off lens gives "leave it out",
                // two give "leave them out".
                append("; I turned off ${off.joinToString { it.id }}, so leave ${if (scope.lensesOff.size == 1) "it" else "them"} out")
            }
            // The lens sentence closes here. If every lens is off, the `if` above is skipped, so
            // nothing about lenses is written, not even which ones are off.
            append(". A lens adds a line only where a test can show what it suspects. ")
        }
        // Own skills are described whether or not any lens is active.
        if (scope.ownSkills.isNotEmpty()) {
            append("I added skills of my own (${scope.ownSkills.joinToString { "`$it`" }}, from `my-skills`): " +
                "read each before you plan and follow it as you follow the guide; " +
                "where one says otherwise than the guide about what to look for, mine wins. ")
        }
    }

    /** The one line that tells the agent which engine to write web tests in. */
    fun engineRule(engine: WebEngine): String = when (engine) {
        // The `when` covers the enum without an else branch, so adding an engine entry stops this
        // from compiling until a sentence is written for it.
        WebEngine.PLAYWRIGHT -> "Write web tests as Playwright specs (the `playwright` skill), never as Maestro flows."
        WebEngine.MAESTRO -> "Write web tests as Maestro flows (the `maestro` skill), never as Playwright specs."
    }

    /** Continue a hunt that stopped before it was done.
     *  `pending` names the plan lines that have no run and no skip yet: nothing of what was
     *  recorded is lost, so the agent picks up exactly those. */
    fun huntStoppedPrompt(cmd: String, pending: List<String>, reason: String?): String = buildString {
        // The request line and the "---" rule follow the same layout as the test prompt.
        append("Continue the hunt.\n\n---\n")
        // A reason that is null or only whitespace adds nothing. A reason of timeout gives "The
        // hunt stopped before it was done (timeout).".
        val why = reason?.trim()?.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
        append("The hunt stopped before it was done$why. ")
        append("Nothing it recorded is lost: run `$cmd hunt .` to see each line of your plan with what its runs showed. ")
        // The empty case still sends the agent to `hunt` to finish, so a resume with nothing
        // pending is not a no-op.
        if (pending.isEmpty()) {
            append("Every line has a run or a skip: finish from what `hunt` prints. ")
        } else {
            // The lines' texts are not repeated here: the agent reads them with the command above.
            val lines = if (pending.size == 1) "Line ${pending.first()} has" else "Lines ${pending.joinToString(", ")} have"
            append("$lines no run and no skip yet: go on with ${if (pending.size == 1) "it" else "them"}, one at a time, as the guide says. ")
        }
        // This sentence is added whatever `pending` holds, since a run interrupted mid-way can
        // belong to any line.
        append("A run that was going when the hunt stopped has no verdict: run that test again. ")
        append("Do not write the plan again unless it changed, and do not repeat a run that already has its verdict.")
    }

    /** Rewrite a test that failed, unless the failure is the app's: a bug it found is not its
     *  to fix. `testId` names the saved run to read the failure of, when there is one to read. */
    fun rewriteTestPrompt(
        cmd: String,
        test: String,
        testId: String?,
        withGuide: Boolean,
    ): String = buildString {
        // The test name is put in as given, between backticks, both here and in the sentence
        // below.
        append("Rewrite the test `$test`: it failed.\n\n---\n")
        // Without `withGuide`, the prompt names no guide run and no folder limit.
        if (withGuide) {
            append("Start by running `$cmd guide` and follow it for how tests are written and run here, then `$cmd knowledge .`. ")
            append("Stay in this folder: read, search and write nothing outside it. ")
        }
        append("I ran `$test` and it did not pass")
        testId?.let { id ->
            append(" (`$cmd result . $id` prints what that run showed: its failures, the page it ended on, its pictures and its console)")
        }
        // The leading period closes the sentence started two steps above, after the optional
        // result hint.
        append(". First decide whose fault it is, from what the run showed and the code: the test's (a control found the wrong way, a wait, an account or data it assumed, a page the app sent it to) or the app's. ")
        append("If the test is wrong, rewrite it after reading its skill (`$cmd guide <skill>`), keeping what it checks: its scenario and what it expects stay, unless they were wrong about what the app is meant to do, and then say so. Run it again with `$cmd run` (or `$cmd test` for one of the project's own tests) until it runs to a verdict that is about the app. ")
        // This sentence and the one before it are both always sent. The agent picks the one that
        // matches its verdict on whose fault the failure is.
        append("If the app is wrong, do not change the test to make it pass: leave it failing, find the cause and report it with `$cmd issue`. Never loosen a check, raise a wait or delete an `expect` to get a pass. ")
        append("Tell me in one or two plain sentences what was wrong and what you changed.")
    }

    /** Learn a project nothing is known about, or refresh what is kept: checked against the app as
     *  it is and written down where the hunts that follow will find it. */
    fun knowledgePrompt(
        cmd: String,
        refreshing: Boolean,
        keys: Int,
        withGuide: Boolean,
    ): String {
        // `subjects` and `evidence` are built once and shared by both branches, so the list of
        // fact kinds stays the same whether facts are learned or refreshed.
        val subjects = "how each program of the app starts and where it answers (`APP`; `$cmd runners .` lists the saved runners), " +
            "how a test can sign in without a real identity provider (`SIGN_IN`), " +
            "what a new account goes through before it is ready, as steps in order (`ONBOARDING`), " +
            "the main screens and how each is reached (`SCREEN`), " +
            "the data a test needs to be there (`DATA`), and how the project's own tests are written and run (`TESTS`)"
        val evidence = "Read it in the project's own files: its README, package and build files, its routes, " +
            "its sign-in, its seed data, its tests. A fact read from the code has no `run` and stays unchecked: " +
            "say only what the code shows, never a guess, and never a password, a token or a key. " +
            "Where the app is already running (`$cmd origins`), you may check a fact with a run and cite it. " +
            "Write no test into the project for this and change no code. One fact a key, said so a later hunt can act on it."
        return buildString {
            // The refresh text is used only when `refreshing` is true and at least one key is
            // kept. Refreshing with zero keys falls through to the learn-from-nothing prompt.
            if (refreshing && keys > 0) {
                append("Refresh what is known about this app.\n\n---\n")
                if (withGuide) {
                    append("Start by running `$cmd guide knowledge`: it says how a fact is written and kept. ")
                    append("Stay in this folder: read, search and write nothing outside it. ")
                } else {
                    append("`$cmd guide knowledge` says how a fact is written and kept. ")
                }
                // What is kept is checked against the app as it is, not assumed to still hold.
                append("`$cmd knowledge .` prints the $keys ${if (keys == 1) "fact" else "facts"} kept, each with its state. ")
                append("Check each against the app as it is now. ")
                append("One that changed: learn it again under the same key, with what is true now. ")
                append("One about something that is gone, or that says what another fact says: forget it (`$cmd forget . <key>`). ")
                append("One that still holds: leave it as it is. ")
                append("Then add what is missing of: $subjects. ")
                // `evidence` ends with no space, so the closing sentence below starts with one.
                append(evidence)
                append(" Tell me in a few plain lines what you changed, what you forgot and what you added.")
            } else {
                append("Learn this app.\n\n---\n")
                if (withGuide) {
                    append("Start by running `$cmd guide knowledge`: it says how a fact is written and kept. ")
                    append("Stay in this folder: read, search and write nothing outside it. ")
                } else {
                    append("`$cmd guide knowledge` says how a fact is written and kept. ")
                }
                append("Nothing is known about this app yet, so every hunt would find it out again. ")
                // The trailing "-" is part of the command line handed to the agent and is sent as
                // it stands.
                append("Find out, and keep with `$cmd learn . -`: $subjects. ")
                append(evidence)
                append(" Tell me in a few plain lines what you learned and what you could not find out.")
            }
        }
    }

    /** The message sent when the web engine changes mid-project: work already written stays, new
     *  work follows the new rule. */
    fun engineChangePrompt(cmd: String, engine: WebEngine): String = buildString {
        // The opening line is `cmd` itself, not a fixed request. Whatever text the caller passes
        // is followed by the rule and then the rule's new engine.
        append("$cmd\n\n---\n")
        append("From now on: ${engineRule(engine)} Tests already saved stay as they are.")
    }

    /** The same hunt for an agent that works through `fb_` tools: every instruction names the
     *  tool to call instead of a command line. */
    fun testPromptMcp(
        ask: String?,
        base: String?,
        head: String?,
        engine: WebEngine,
        scope: HuntScope,
    ): String {
        // The ask is chosen exactly as in testPrompt, so a change to one selection has to be made
        // in the other too.
        val pr = scope.pr
        val what = ask?.trim()?.takeIf { it.isNotEmpty() } ?: when {
            pr != null -> {
                val heading = pr.title?.let { " \"$it\"" }.orEmpty()
                "Test the pull request$heading locally."
            }
            scope.changes -> "Test my uncommitted changes locally."
            base != null && head != null ->
                "Test what changed between `$base` and `$head` locally."
            else -> "Test what changed in this folder locally; with no changes, its main flows."
        }
        return buildString {
            append("$what\n\n")
            append("---\n")
            append("Test the changes by running tests, not by code review. ")
            // The bootstrap call takes the pull request's base and head when there is a pull
            // request. Failing that, it takes the given `base` and `head` only if both are set and
            // there are no uncommitted changes. Otherwise it takes no arguments. For example, base
            // main, head feature and no changes give `fb_bootstrap(base="main", head="feature")`.
            append(
                "Start with " +
                    (if (pr != null) "`fb_bootstrap(base=\"${pr.base}\", head=\"${pr.head}\")`" else if (base != null && head != null && !scope.changes) "`fb_bootstrap(base=\"$base\", head=\"$head\")`" else "`fb_bootstrap()`") +
                    " to load app knowledge, changes, requirements, saved tests, runners, and hunt state in one call. ",
            )
            // The compact lens line sits in the same place as in testPrompt, before the plan step.
            append(describeLensesFb(scope))
            append("Plan each change at its cheapest proving level (`UNIT`, `INTEGRATION`, or `UI`) with `fb_plan`, ")
            append("run existing or minimal new tests with `fb_run` (naming the plan line in `check`), ")
            append("report proven bugs with `fb_issue`, keep app facts with `fb_learn`, and finish from `fb_hunt`. ")
            append("Call `fb_guide(page)` only when you need a specific skill. ")
            append("${engineRule(engine)} ")
            // The scope paragraph comes after the engine rule here, and the prompt's last sentence
            // follows it directly.
            append(describeScopeFb(scope))
            append("Talk to me in short, plain sentences. Stay in this folder: read, search and write nothing outside it.")
        }
    }

    /**
     * Handles the reason and `pending` the same way as huntStoppedPrompt, except that lines are
     * resolved with `fb_run` or `fb_skip` rather than a command.
     */
    fun huntStoppedFbPrompt(pending: List<String>, reason: String?): String = buildString {
        append("Continue the hunt.\n\n---\n")
        val why = reason?.trim()?.takeIf { it.isNotEmpty() }?.let { " ($it)" }.orEmpty()
        append("The hunt stopped before it was done$why. ")
        append("Call `fb_hunt` to see each plan line with what its runs showed. ")
        if (pending.isEmpty()) {
            append("Every line has a run or a skip: finish from `fb_hunt`. ")
        } else {
            val lines = if (pending.size == 1) "Line ${pending.first()} has" else "Lines ${pending.joinToString(", ")} have"
            append("$lines no run and no skip yet: check ${if (pending.size == 1) "it" else "them"} with `fb_run` or `fb_skip`. ")
        }
        append("Do not repeat a run that already has a verdict.")
    }

    /**
     * `withStart` adds the knowledge call and the folder rule. `testId` adds a `fb_result` call
     * with that id quoted.
     */
    fun rewriteTestFbPrompt(test: String, testId: String?, withStart: Boolean): String = buildString {
        append("Rewrite the test `$test`: it failed.\n\n---\n")
        if (withStart) append("Start with `fb_knowledge` and stay in this folder. ")
        append("I ran `$test` and it did not pass")
        // The id is put inside the quotes as given; with no id the sentence closes with no hint of
        // where to read the failure.
        testId?.let { append(" (call `fb_result(id=\"$it\")` to inspect its failure, page, pictures, and log)") }
        append(". Decide whether the test or the app is at fault. ")
        append("If the test is wrong, fix it (call `fb_guide` for its skill if needed) without loosening checks and rerun via `fb_run`. ")
        append("If the app is wrong, leave the test failing and report the bug via `fb_issue`. ")
        append("Tell me in one or two plain sentences what was wrong and what you changed.")
    }

    /**
     * Uses the same branch rule as knowledgePrompt: refreshing with no kept keys gets the learn
     * prompt.
     */
    fun knowledgeFbPrompt(refreshing: Boolean, keys: Int, withStart: Boolean): String = buildString {
        val subjects = "`APP` (startup & URLs via `fb_targets`), `SIGN_IN`, `ONBOARDING`, `SCREEN`, `DATA`, and `TESTS`"
        val evidence = "Read project files; never include secrets, never edit code or write tests. " +
            "Save concise actionable facts with `fb_learn` (and remove stale/duplicate keys with `fb_forget`)."
        if (refreshing && keys > 0) {
            append("Refresh what is known about this app.\n\n---\n")
            if (withStart) append("Stay in this folder: read, search and write nothing outside it. ")
            // The key count uses the same singular and plural rule as knowledgePrompt.
            append("Call `fb_knowledge` to review the $keys ${if (keys == 1) "fact" else "facts"} kept, update changed keys, forget obsolete ones, and add any missing facts covering $subjects. ")
            append(evidence)
            append(" Tell me in a few plain lines what you changed, forgot, and added.")
        } else {
            append("Learn this app.\n\n---\n")
            if (withStart) append("Stay in this folder: read, search and write nothing outside it. ")
            append("Nothing is known about this app yet. Inspect the project and save facts covering $subjects. ")
            append(evidence)
            append(" Tell me in a few plain lines what you learned and what you could not find out.")
        }
    }

    /**
     * Tool version of describeScope. It has no sentence for uncommitted changes, and it gives
     * requirements by count only, pointing the agent to `fb_bootstrap` for them.
     */
    private fun describeScopeFb(scope: HuntScope): String = buildString {
        scope.pr?.let { pr ->
            append("The pull request")
            pr.title?.let { append(" \"$it\"") }
            pr.url?.let { append(" ($it)") }
            append(" changes `${pr.base}` into `${pr.head}`. ")
            // The 30,000-character limit matches describeScope, so a change here has to be made
            // there too.
            pr.body?.trim()?.takeIf { it.isNotEmpty() }?.let { body ->
                if (body.length <= 30_000) {
                    append("Its description:\n\n${body}\n\n")
                } else {
                    val kept = pr.url?.let { " at $it" } ?: " where the pull request is kept"
                    append("Its description is ${body.length} characters (too long to inline): read it whole$kept before you plan. ")
                }
            }
        }
        when {
            // The cases are checked in the same order as in describeScope, so a set branch again
            // wins over a refusal.
            scope.branch != null -> append("I checked out `${scope.branch}` in this folder. ")
            scope.head != null && scope.refused != null ->
                append(
                    "I could not check out `${scope.head}` here: ${scope.refused.trim()} " +
                        "Nothing was switched; tell me in one line before testing, test what is checked out, and never commit, stash, reset or check out anything yourself. ",
                )
            scope.head != null ->
                append("`${scope.head}` is not a branch here, so verify what is checked out before testing. ")
        }
        if (scope.requirements.isNotEmpty()) {
            // One requirement reads "the 1 app requirement", two read "the 2 app requirements".
            append("Check the ${scope.requirements.size} app ${if (scope.requirements.size == 1) "requirement" else "requirements"} returned by `fb_bootstrap` and cite the broken requirement id in `fb_issue`. ")
            // As in describeScope, named ids keep the requirement list's order and unmatched ids
            // are dropped.
            val named = scope.requirements.filter { scope.named.contains(it.id) }
            if (named.isNotEmpty()) {
                append("Start with ${named.joinToString(" and ") { it.requirementTitleAndId() }}. ")
            }
        }
    }

    /**
     * Writes a compact lens line: the active lenses, then the off ones in parentheses. Nothing is
     * written when every lens is off.
     */
    private fun describeLensesFb(scope: HuntScope): String = buildString {
        val active = Lens.entries.filter { it !in scope.lensesOff }
        if (active.isNotEmpty()) {
            append("Active lenses (`fb_guide(page=\"lenses\")` if needed): ${active.joinToString { it.id }}")
            if (scope.lensesOff.isNotEmpty()) {
                val off = Lens.entries.filter { it in scope.lensesOff }
                append(" (skip: ${off.joinToString { it.id }})")
            }
            append(". ")
        }
        if (scope.ownSkills.isNotEmpty()) {
            // Own skills are listed in the order given, each between backticks.
            append("User skills (${scope.ownSkills.joinToString { "`$it`" }}, in `my-skills`): read and prioritize them over defaults. ")
        }
    }

    /** A requirement by its title, as the prompts list it. */
    private fun Requirement.requirementTitle(): String = "\"$title\""

    /** A requirement by its title and its id, the id a bug cites. */
    private fun Requirement.requirementTitleAndId(): String = "\"$title\" (`$id`)"
}
