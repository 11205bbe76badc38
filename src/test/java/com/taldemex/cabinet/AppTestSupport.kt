package com.taldemex.cabinet

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import com.taldemex.cabinet.stubs.StubServer

/** The stand-in server of stubs/, started once per test sandbox; the app's server setting points at it. */
object TestServer {
    val server: StubServer by lazy {
        hangWatch.start()
        StubServer().start().also { System.setProperty("cabinet.server", it.baseUrl) }
    }

    /**
     * Each test class has a JVM of its own and needs well under two minutes. One that is still running
     * after six has hung, so it ends itself; .ci/run then runs that class once more in a fresh JVM.
     */
    private val hangWatch = Thread {
        Thread.sleep(360_000)
        System.err.println("Test JVM hung: ended after 6 minutes")
        Runtime.getRuntime().halt(3)
    }.apply { isDaemon = true }
}

/** The screens the running test started: a screen left open would keep composing into the next test. */
internal val launched = mutableListOf<ActivityScenario<MainActivity>>()

/**
 * Applies, on the next pass of the main looper, each state write made outside a composition (a player
 * listener's, a request's `finally`), as Compose's own dispatcher does on a device. Robolectric clears the
 * main looper between tests: a write that lands just before (a request that returns after its screen
 * closed) loses that dispatcher's post, and the dispatcher, shared by the whole JVM, then takes the post
 * for pending and never applies such a write again, so Compose never gets idle.
 */
private var applyWrites: ObserverHandle? = null

/** Starts MainActivity as the given brand, against the stand-in server. */
fun launchApp(brand: String): ActivityScenario<MainActivity> {
    TestServer.server
    System.setProperty("cabinet.brand", brand)
    if (applyWrites == null) {
        val main = Handler(Looper.getMainLooper())
        applyWrites = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }
    return ActivityScenario.launch(MainActivity::class.java).also { launched += it }
}

/** Closes every screen [launchApp] started (a test's @After). */
fun closeApps() {
    launched.forEach { runCatching { it.close() } }
    launched.clear()
    applyWrites?.dispose()
    applyWrites = null
}

/** Waits (real time: the app talks to the server on its own threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 60_000) {
    runCatching { waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() } }.onFailure {
        // One line, so that the run's summary tells what the screen showed instead.
        val shown = runCatching { onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") } }
        val calls = TestServer.server.calls.takeLast(4).joinToString { call -> "${call.method} ${call.host}${call.path}" }
        throw AssertionError("\"$text\" did not show; the screen shows: ${shown.getOrNull()?.joinToString(" | ") ?: shown.exceptionOrNull()}; last calls: $calls", it)
    }
}
