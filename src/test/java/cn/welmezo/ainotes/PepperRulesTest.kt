/*
 * Checks PepperOrchestrator's rules on their own, without an activity. They cover recognising when
 * a request addresses Pepper, cutting a journal for a new day, tool argument checks and the tool
 * limit, malformed model answers, reading stored messages, and resource ids. Tests that reach the
 * network first set acme.base to an AcmeStub or a local HttpServer.
 */
package cn.welmezo.ainotes

import acme.AcmeStub
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class PepperRulesTest {
    /**
     * Blocks on the suspending send with only the prompt varied. The other arguments are two
     * nulls, an empty JSONObject, no messages, the string no-store and an empty string.
     */
    private fun send(pepper: PepperOrchestrator, prompt: String) = runBlocking {
        pepper.send(prompt, null, null, JSONObject(), emptyList(), "no-store", "")
    }

    /**
     * Pepper counts only as a form of address: at the start, after a greeting or please, or as a
     * trailing name. As part of a phrase or as a plural it does not count.
     */
    @Test fun onlyARequestAddressedToPepperCountsAsAddressed() {
        val pepper = PepperOrchestrator()
        listOf("Pepper, save this", "hey pepper remember my code", "Please Pepper note it", "ok, pepper").forEach {
            assertTrue(it, pepper.isAddressedToPepper(it))
        }
        listOf("I like pepper steak", "Dr Pepper is sweet", "salt, pepper and oil", "peppers are red").forEach {
            assertFalse(it, pepper.isAddressedToPepper(it))
        }
    }

    @Test fun newDayJournalKeepsOnlyActionItemsAndUpcomingEvents() {
        val old = JSONObject().put("Action Items", JSONArray().put("Call Bob")).put("upcoming-events", JSONArray().put("Fair"))
            .put("notes", JSONArray().put("Old")).put("current_date", "2020-01-01")
        // Keys are normalised, Action Items to action_items and upcoming-events to
        // upcoming_events. The notes are dropped and current_date becomes the given date.
        val cut = PepperOrchestrator().journalKeepingActionItemsAndUpcomingEvents(old, "2026-12-15")
        assertEquals("""{"current_date":"2026-12-15","action_items":["Call Bob"],"upcoming_events":["Fair"]}""", cut.toString())
        // An empty journal still yields an empty action_items array.
        assertEquals("[]", PepperOrchestrator().journalKeepingActionItemsAndUpcomingEvents(JSONObject(), "2026-12-15").get("action_items").toString())
    }

    @Test fun toolArgumentChecksAndUnknownToolsFailAndAtMostFiveToolsRun() = AcmeStub().use { acme ->
        System.setProperty("acme.base", acme.url)
        val pepper = PepperOrchestrator()
        // Five tools with missing or conflicting arguments; the check message for each comes back
        // in the response.
        val checked = send(pepper, """youtube({}) steam({}) stock({"symbol":"A","isin":"B"}) twitter({}) email({})""")
        listOf(
            "youtube requires prompt.", "steam requires game_name.", "stock requires exactly one of symbol, isin, or cusip.",
            "twitter requires query.", "email requires an explicit recipient address.",
        ).forEach { assertTrue(it, checked.response.contains(it)) }
        // Six calls are made: five run and the sixth is never reached. The request addresses
        // Pepper, so scratchpad fails on its argument rather than on addressing.
        val limited = send(pepper, """Pepper, download({}) scratchpad({}) nope({}) nope({}) nope({}) nope({})""")
        assertEquals(5, limited.toolCalls)
        assertEquals("Tool limit reached after 5 tools.", limited.response)
        // The failures go to the model as observations, so the last request body carries them.
        val observed = acme.requests.last().second
        listOf("Download content is empty or too large.", "scratchpad requires complete replacement memory.", "Unknown tool: nope")
            .forEach { assertTrue(it, observed.contains(it)) }
    }

    @Test fun malformedModelAnswerIsReported() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Answers every path with status 200 and the 8-byte body not json.
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, 8); exchange.responseBody.use { it.write("not json".toByteArray()) } }
        server.start()
        System.setProperty("acme.base", "http://127.0.0.1:${server.address.port}")
        val error = runCatching { send(PepperOrchestrator(), "Hi") }.exceptionOrNull()
        server.stop(0)
        assertEquals("Gemini returned malformed JSON.", error?.message)
    }

    @Test fun storedMessagesSkipNonObjectsAndReadUnknownRolesAsUser() {
        // The number 5 is skipped, and the unknown role robot is read as USER.
        val messages = JSONArray("""[{"role":"robot","content":"a"},5,{"role":"assistant","content":"b"}]""").toMessageList()
        assertEquals(listOf(MessageRole.USER to "a", MessageRole.ASSISTANT to "b"), messages.map { it.role to it.content })
    }

    @Test fun resourcesKeepTheIdsThatRHolds() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        fun id(name: String, type: String) = app.resources.getIdentifier(name, type, app.packageName)
        // The generated R constants must equal the ids found by name at run time.
        assertEquals(R.drawable.pepper_icon, id("pepper_icon", "drawable"))
        assertEquals(R.style.Theme_AINotes, id("Theme.AINotes", "style"))
        assertEquals(R.xml.file_paths, id("file_paths", "xml"))
    }
}
