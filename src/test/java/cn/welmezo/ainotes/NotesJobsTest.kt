/*
 * Drives the whole app through MainActivity under Robolectric, with the acme.base system property
 * pointing at an AcmeStub HTTP server whose recorded requests, stores and emails the tests
 * inspect. Each test presses the controls a user would, finding them by their visible text. It
 * then waits for text on screen or checks the shared preferences the app persists to. The helpers
 * launch, relaunch and send keep the order the screen needs: the disclosure is accepted once
 * before anything else runs, and a relaunch expects it not to reappear.
 */
package cn.welmezo.ainotes

import acme.AcmeStub
import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Each job of the app, started from MainActivity against the acme stand-in. */
@RunWith(RobolectricTestRunner::class)
class NotesJobsTest {
    /**
     * An empty compose rule attaches to whatever activity ActivityScenario launches instead of
     * creating its own.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own AcmeStub, closed in
     * close(), and stores and requests never carry over.
     */
    private val acme = AcmeStub()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same private preferences file the tests expect the app to write, read back to check what
     * it persisted.
     */
    private val prefs get() = app.getSharedPreferences("ai_notes", Context.MODE_PRIVATE)
    /**
     * Captured so that a test which changes the default locale can be undone in close().
     */
    private val locale = Locale.getDefault()

    /**
     * Set before any launch so the app's requests reach this test's server.
     */
    @Before fun pointAtStandIn() {
        System.setProperty("acme.base", acme.url)
        // The view model factory keeps the first test's Application in a static; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun close() {
        // The scenario is closed only if the test launched one.
        if (::scenario.isInitialized) scenario.close()
        acme.close()
        Locale.setDefault(locale)
    }

    private fun launch(accept: Boolean = true) {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        if (accept) compose.onNodeWithText("I understand").performClick()
    }

    private fun relaunch() {
        scenario.close()
        // There is no click on relaunch, because acceptance is expected to survive in storage.
        launch(accept = false)
    }

    /**
     * Matches substrings across all nodes, so a text inside a longer message, or shown twice,
     * still counts.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * Idles compose before each check so that state changes from background work reach the screen.
     * The wait fails after ten seconds.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    private fun send(text: String) {
        compose.onNodeWithText("Note or question").performTextInput(text)
        compose.onNodeWithText("Send").performClick()
    }

    /**
     * Keeps only calls to the model endpoint, so paths such as tts.php are left out.
     */
    private fun modelRequests() = acme.requests.filter { it.first == "/api/llm_gemini.php" }
    /**
     * onActivity runs the block synchronously on the main thread, so found is set before it
     * returns.
     */
    private fun activity(): Activity { lateinit var found: Activity; scenario.onActivity { found = it }; return found }

    private fun pick(uri: Uri) {
        compose.onNodeWithText("Attach").performClick()
        val shadow = shadowOf(activity())
        // Answers the OpenDocument request that the Attach button started with the chosen URI, as
        // the system picker would.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun planFile() = Uri.fromFile(File(app.cacheDir, "plan.txt").apply { writeText("Trip plan") })

    /**
     * No store exists until the disclosure is accepted, exactly one exists afterwards, and the
     * acceptance persists across a relaunch.
     */
    @Test fun disclosureIsShownUntilAcceptedThenPreparesTheStore() {
        launch(accept = false)
        assertTrue(shown("AI disclosure"))
        assertTrue(acme.stores.isEmpty())
        compose.onNodeWithText("I understand").performClick()
        waitUntil { acme.stores.size == 1 }
        relaunch()
        assertFalse(shown("AI disclosure"))
    }

    @Test fun typedNoteGetsAReplyAndIsPersisted() {
        launch()
        // Sending an empty draft must not reach the model.
        compose.onNodeWithText("Send").performClick()
        compose.waitForIdle()
        assertTrue(modelRequests().isEmpty())
        send("Buy milk")
        waitFor("I've noted Buy milk.")
        assertTrue(shown("Buy milk"))
        val stored = JSONArray(prefs.getString("promptbox.ai-notes.messages.v1", "[]"))
        // Messages persist as a JSON array in order: the user's note, then the reply.
        assertEquals(listOf("Buy milk", "I've noted Buy milk."), (0 until stored.length()).map { stored.getJSONObject(it).getString("content") })
        assertTrue(prefs.getString("promptbox.ai-notes.journal.v1", "")!!.contains("Buy milk"))
    }

    @Test fun attachmentTravelsWithTheNextPromptCanBeClearedAndReportsUnreadableFiles() {
        launch()
        pick(planFile())
        waitFor("Attached plan.txt")
        send("Read this")
        // Trip plan is 9 bytes. The reported type is application/octet-stream, the fallback
        // readAttachment uses when the resolver gives no type.
        waitFor("I've noted Read this; Attachment (application/octet-stream, 9 bytes).")
        // The attachment's bytes travel Base64-encoded inside the model request body.
        assertTrue(modelRequests().any { it.second.contains(Base64.getEncoder().encodeToString("Trip plan".toByteArray())) })
        pick(planFile())
        compose.onNodeWithText("Remove attachment").performClick()
        assertTrue(shown("Attachment cleared."))
        // A URI to a file that does not exist makes readAttachment fail, and the error dialog
        // names the file.
        pick(Uri.fromFile(File(app.cacheDir, "missing.pdf")))
        waitFor("missing.pdf")
        assertTrue(shown("Something went wrong"))
    }

    private fun hold() = compose.onNodeWithText("Hold to talk").performTouchInput { down(center) }
    private fun release() = compose.onNodeWithText("Hold to talk").performTouchInput { up() }
    /**
     * Advances the main looper's clock so that work the app delays, such as starting the recorder
     * after a press, gets to run.
     */
    private fun passTime(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test fun heldMicrophoneSendsTheRecordingAndShowsItsTranscript() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        hold()
        passTime(300)
        // Written between press and release into the file VoiceRecorder reads back on stop, so the
        // recording reports 5 bytes.
        File(app.cacheDir, "voice-note.m4a").writeBytes(byteArrayOf(1, 2, 3, 4, 5))
        release()
        waitFor("I've noted Voice note (audio/mp4, 5 bytes).")
        // org.json escapes forward slashes, so the MIME type appears as audio\/mp4 in the request
        // body.
        assertTrue(modelRequests().any { it.second.contains("\"mimeType\":\"audio\\/mp4\"") })
    }

    @Test fun releaseBeforeTheRecorderStartedIsIgnored() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        hold()
        // Releasing with no looper time passed ends the press before recording has started.
        release()
        assertTrue(shown("Recording ignored because it was too short."))
    }

    @Test fun stopCancelsASendAndARecording() {
        // The socket is bound but never accepts, so every request hangs and the send is still in
        // flight when Stop is pressed. use closes the socket at the end.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("acme.base", "http://127.0.0.1:${silent.localPort}")
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
            launch()
            send("Never answered")
            compose.onNodeWithText("Stop").performClick()
            assertTrue(shown("Stopped."))
            hold()
            passTime(300)
            assertTrue(shown("Listening..."))
            // Clicked through its semantics action rather than by a touch, while the recording
            // press is still held down.
            compose.onNodeWithText("Stop").performSemanticsAction(SemanticsActions.OnClick)
            assertTrue(shown("Stopped."))
            // Releasing after Stop leaves the Stopped. status in place.
            release()
            assertTrue(shown("Stopped."))
        }
    }

    @Test fun voiceRepliesAreFetchedAndPlayedWhenTurnedOn() {
        val audio = File(app.cacheDir, "ai-notes-xinyi.mp3")
        // Registers a sixty-second (60_000 ms) media info for the reply file, so the shadow player
        // can prepare it and is still playing when the second reply arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        // Players act as on a device: a call that their state forbids throws.
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE; players.add(shadow) }
        launch()
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(isToggleable()).performClick()
        // Turning the switch on is stored at once under the TTS preference.
        assertTrue(prefs.getBoolean("promptbox.ai-notes.tts.v1", false))
        send("Water plants")
        // Waits until the speech endpoint has been called and the reply audio has been written to
        // the cache.
        waitUntil { acme.requests.any { it.first == "/api/tts.php" } && audio.exists() }
        compose.waitForIdle()
        assertEquals("RIFF", audio.readBytes().copyOf(4).decodeToString())
        assertFalse(shown("Voice reply failed."))
        // A reply that cannot be prepared while the first still plays leaves no player held or unreleased.
        ShadowMediaPlayer.addException(DataSource.toDataSource(audio.absolutePath), IOException("Unreadable audio"))
        send("Water plants again")
        waitFor("Voice reply failed.")
        compose.onNode(isToggleable()).performClick()
        assertTrue(shown("Voice replies off."))
        // Both players, the first that played and the second that failed, must end in the released
        // END state.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.END), players.map { it.state })
    }

    @Test fun settingsShowTheUserIdResetItAndClearHistory() {
        launch()
        send("Call mom")
        waitFor("I've noted Call mom.")
        compose.onNodeWithText("Settings").performClick()
        val first = prefs.getString("promptbox.vibe-noting.user-id.v1", null)!!
        assertTrue(shown("User ID: $first"))
        compose.onNodeWithText("Reset user ID").performClick()
        // Resetting creates a second store on the server and replaces the ID that is shown.
        waitFor("New notes store created.")
        assertFalse(shown(first))
        assertEquals(2, acme.stores.size)
        compose.onNodeWithText("Clear conversation history").performClick()
        assertFalse(shown("I've noted Call mom."))
    }

    @Test fun failedRequestShowsItsMessageAndKeepsTheAttachment() {
        launch()
        pick(planFile())
        // The prompt names the calculator tool directly, and dividing by zero makes the request
        // fail.
        send("""calculator({"op":"divide","a":1,"b":0})""")
        waitFor("Division by zero")
        compose.onNodeWithText("OK").performClick()
        assertFalse(shown("Division by zero"))
        // The failed send leaves the picked file still attached.
        assertTrue(shown("Attached: plan.txt"))
    }

    @Test fun fileFromAReplyIsOfferedThroughTheFileProvider() {
        launch()
        send("""download({"filename":"todo.txt","content":"buy milk"})""")
        // The share chooser started by the download effect is the sign that the file is ready.
        waitUntil { shadowOf(activity()).peekNextStartedActivity() != null }
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT, and that intent carries the
        // content URI.
        val share = shadowOf(activity()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://cn.welmezo.ainotes.fileprovider/shared/todo.txt", uri.toString())
        assertEquals("buy milk", File(app.cacheDir, "shared/todo.txt").readText())
        send("""pdf_creator({"title":"Plan","content":"Pack bags","filename":"plan"})""")
        waitFor("plan.pdf is ready.")
        // The .pdf extension is added to the requested name plan, and the file starts with the PDF
        // header.
        assertEquals("%PDF", File(app.cacheDir, "shared/plan.pdf").readBytes().copyOf(4).decodeToString())
    }

    @Test fun journalIsSummarisedAfterEachReply() {
        launch()
        send("Dentist on Friday")
        // The summary shows the journal's notes section, and the same text is stored in
        // preferences.
        waitFor("notes: Dentist on Friday")
        assertTrue(prefs.getString("promptbox.ai-notes.summary.v1", "")!!.contains("Dentist on Friday"))
    }

    @Test fun stateSurvivesARestart() {
        launch()
        send("Pay rent")
        waitFor("notes: Pay rent")
        compose.onNodeWithText("Settings").performClick()
        compose.onNode(isToggleable()).performClick()
        val user = prefs.getString("promptbox.vibe-noting.user-id.v1", null)
        relaunch()
        compose.onNodeWithText("Settings").performClick()
        assertTrue(shown("I've noted Pay rent."))
        assertTrue(shown("notes: Pay rent"))
        assertTrue(shown("User ID: $user"))
        compose.onNode(isToggleable()).assertIsOn()
        send("Feed cat")
        waitFor("I've noted Feed cat.")
        // The store persisted from the first launch is reused, so no second store is created.
        assertEquals(1, acme.stores.size)
    }

    @Test fun persistKeepsTheNewestEightyMessages() {
        launch()
        // Seeds 80 stored messages. Adding Newest and its reply makes 82, so keeping the newest 80
        // drops m0 and m1 and leaves m2 first.
        val old = JSONArray().apply { repeat(80) { put(NoteMessage(id = "m$it", role = MessageRole.USER, content = "old $it").toJson()) } }
        prefs.edit().putString("promptbox.ai-notes.messages.v1", old.toString()).commit()
        relaunch()
        send("Newest")
        waitFor("I've noted Newest.")
        val stored = JSONArray(prefs.getString("promptbox.ai-notes.messages.v1", "[]"))
        assertEquals(80, stored.length())
        assertEquals("m2", stored.getJSONObject(0).getString("id"))
    }

    @Test fun journalFromAnEarlierDayIsArchivedAndCut() {
        // The phone's date stays in ASCII digits, which the next day's archive check reads, in any locale.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"))
        launch()
        // A journal dated 2020-01-01 is earlier than any run date, so it is archived on the next
        // send.
        val old = JSONObject().put("current_date", "2020-01-01").put("notes", JSONArray().put("Old note"))
            .put("Action Items", JSONArray().put("Call Bob"))
        prefs.edit().putString("promptbox.ai-notes.journal.v1", old.toString()).commit()
        relaunch()
        send("New day")
        waitFor("Previous journal archived.")
        // The archive file is named from the old date, with underscores in place of dashes.
        val archived = acme.stores.values.single()["Note_2020_01_01.txt"]!!
        assertTrue(archived.contains("Old note"))
        // Action items survive the cut under the normalised key action_items, while the notes are
        // dropped.
        waitFor("action_items: Call Bob")
        assertFalse(shown("Old note"))
        // After the cut, the journal carries today's date in ISO form.
        assertEquals(LocalDate.now().toString(), JSONObject(prefs.getString("promptbox.ai-notes.journal.v1", "")!!).getString("current_date"))
    }

    @Test fun scratchpadIsOverwrittenOnlyWhenPepperIsAddressed() {
        launch()
        // Without Pepper being addressed, the scratchpad tool is refused and the file stays empty.
        send("""Remember scratchpad({"memory":"Code 1234"})""")
        waitFor("Scratchpad can only be modified when the current request directly addresses Pepper.")
        assertEquals("", ScratchpadStore(app).load())
        send("""Pepper, scratchpad({"memory":"Email jane@mail.example"})""")
        waitFor("\"overwritten\":true")
        assertEquals("Email jane@mail.example", ScratchpadStore(app).load())
        send("Hello")
        waitFor("I've noted Hello.")
        val hello = modelRequests().first { it.second.contains("{\"text\":\"Hello\"}") }
        // The saved memory appears in the system prompt of later requests.
        assertTrue(JSONObject(hello.second).getString("system_prompt").contains("Email jane@mail.example"))
    }

    @Test fun eachToolAnswersThroughTheStandIn() {
        launch()
        send(
            """date({"start":"2026-01-01","end":"2026-01-31"}) calculator({"op":"multiply","a":6,"b":7})
            rag_save({"title":"Trip.txt","text":"Flight to Oslo"}) rag({"prompt":"oslo flight"}) email({"recipient":"ann@mail.example","body":"Hi"})""",
        )
        waitFor("Tool results:")
        // January 1 to 31 is 30 days, 6 times 7 is 42, and the rag search returns the text saved
        // just before it.
        listOf("\"days\":30", "\"result\":42", "Trip.txt: Flight to Oslo").forEach { assertTrue(it, shown(it)) }
        assertEquals("ann@mail.example", acme.emails.single().getString("recipient"))
        send("""web({"prompt":"news"}) web_read({"url":"https://news.example"}) youtube({"prompt":"bread"}) steam({"game_name":"Portal"}) stock({"symbol":"ACME"})""")
        waitFor("stock result")
        // Each network tool answers with a No network here message that names the tool.
        listOf("web", "web_read", "youtube", "steam", "stock").forEach { assertTrue(it, shown("No network here: $it")) }
        send("""twitter({"query":"rain"}) transfer({"filename":"list.txt","content":"eggs"})""")
        waitFor("transfer result")
        assertTrue(shown("No network here: twitter"))
        // The receipt from the first transfer call is read from the last transfer result on screen
        // and passed back to fetch the file.
        val receipt = Regex("\"receipt\":\"([^\"]+)\"").find(compose.onAllNodesWithText("transfer result", substring = true)
            .fetchSemanticsNodes().last().config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString())!!.groupValues[1]
        send("""transfer({"receipt":"$receipt"})""")
        waitFor("\"filename\":\"list.txt\",\"mime_type\"")
    }
}
