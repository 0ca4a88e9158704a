/*
 * Sets acme.base to the stub's loopback URL before launch, then prints the settled Compose tree;
 * the stub and the activity scenario both close at the end.
 */
package cn.welmezo.ainotes

import acme.AcmeStub
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (see README): MainActivity under Robolectric against the acme stand-in, printing what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartNotesApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() = AcmeStub().use { acme ->
        System.setProperty("acme.base", acme.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for pending composition and idle work, so the printout shows a settled screen.
            compose.waitForIdle()
            println(compose.onAllNodes(isRoot()).printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
