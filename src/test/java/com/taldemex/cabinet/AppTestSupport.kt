package com.taldemex.cabinet

import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.taldemex.cabinet.stubs.StubServer

/** The stand-in server of stubs/, started once per test sandbox; the app's server setting points at it. */
object TestServer {
    val server: StubServer by lazy {
        StubServer().start().also { System.setProperty("cabinet.server", it.baseUrl) }
    }
}

/** Starts MainActivity as the given brand, against the stand-in server. */
fun launchApp(brand: String): ActivityScenario<MainActivity> {
    TestServer.server
    System.setProperty("cabinet.brand", brand)
    return ActivityScenario.launch(MainActivity::class.java)
}

/** Waits (real time: the app talks to the server on its own threads) until [text] shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 30_000) {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
}
