/*
 * Runs one note-taking chat turn against a remote helper server. It builds a conversation for a
 * language model behind that server and asks for a JSON reply with Prompt, Response, Journal and
 * Action fields. It then runs at most one named tool per model turn, feeding each result back as a
 * user observation, until the model returns Action None. Before the model is called, send archives
 * a journal whose date is older than the phone's date to the user's notes store and prunes it. All
 * network traffic goes through request, which joins paths to one base URL, runs on the IO
 * dispatcher and turns non-2xx replies into NoteException.
 */
package cn.welmezo.ainotes

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only field is base. The journal, scratchpad and history are passed in by the caller and
 * handed back inside ChatReply, so nothing carries over between calls.
 */
class PepperOrchestrator {
    // The acme.base setting points the app at another server, such as the stand-in on this machine.
    private val base: String = System.getProperty("acme.base") ?: "https://acme.example"

    /**
     * A result counts as a success when either its success or its ok flag is true. A failure
     * throws with the server's error text, or a default message. getString throws if a successful
     * reply lacks store_id.
     */
    suspend fun configure(userId: String): StoreSetup { val result = helperJson("/api/rag-management.php", JSONObject().put("action", "create_store").put("user_id", userId)); if (!isSuccess(result)) throw NoteException(result.optString("error", "Could not prepare the notes store.")); return StoreSetup(result.getString("store_id"), result.optBoolean("created")) }
    /**
     * Makes a single model call with the whole journal as the only message and no tool loop, so
     * any Action the model returns is ignored. Only Response is used, stripped of observation
     * text, with a fallback when it is blank.
     */
    suspend fun summary(journal: JSONObject): String = publicText(decodeModel(callGemini(JSONArray().put(userContent("Journal:\n${journal.toString(2)}")), "Summarize the journal in a few short sentences. Put the summary in Response, the journal unchanged in Journal, an empty Prompt and Action None.")).optString("Response"), "No journal notes yet.")
    /**
     * Returns the raw body of the 2xx reply unchanged; the caller must know its audio format.
     */
    suspend fun speech(text: String): ByteArray = postJson("/api/tts.php", JSONObject().put("text", text))

    /**
     * Order matters: archive the old journal, build the history plus the new input, prune the
     * journal, then alternate model calls and tool runs. Any NoteException from archiving, the
     * network, or a malformed model reply or tool call aborts the whole turn. storeId is sent to
     * the server as given for the archive step and for the rag and rag_save tools.
     */
    suspend fun send(prompt: String?, audio: VoiceRecording?, attachment: NoteAttachment?, journal: JSONObject, messages: List<NoteMessage>, storeId: String?, scratchpad: String): ChatReply {
        // The date and English weekday come from the device clock in the default time zone. They
        // decide whether the journal belongs to an earlier day.
        val now = Date(); val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now); val day = SimpleDateFormat("EEEE", Locale.US).format(now); val timezone = TimeZone.getDefault().id
        // A journal from an earlier day is archived to RAG before the new input is processed
        val previousDate = journalDate(journal); val needsArchive = previousDate.isNotBlank() && previousDate != date; var archived = false
        if (needsArchive && journalHasContent(journal)) { val archive = helperJson("/api/rag-management.php", JSONObject().put("action", "add_file").put("store_id", storeId).put("display_name", "Note_${previousDate.replace('-', '_')}.txt").put("file_content", journal.toString(2)).put("mime_type", "text/plain")); if (!isSuccess(archive)) throw NoteException(archive.optString("error", "The previous journal could not be archived.")); archived = true }
        val contents = JSONArray()
        // Keeps only the last 24 messages. For example, with 30 messages the first 6 are dropped.
        // Assistant messages take the model role and every other role is sent as user.
        messages.takeLast(24).forEach { contents.put(JSONObject().put("role", if (it.role == MessageRole.ASSISTANT) "model" else "user").put("parts", JSONArray().put(JSONObject().put("text", it.content)))) }
        // The new input is always the final user turn. With no prompt, audio or attachment, its
        // parts array is empty.
        contents.put(JSONObject().put("role", "user").put("parts", userParts(prompt, audio, attachment)))
        // On a new day the working journal is a fresh object holding only the current date, action
        // items and upcoming events. Otherwise it is a copy rebuilt from the journal's JSON text,
        // so later replacements never touch the caller's object.
        var latestJournal = if (needsArchive) journalKeepingActionItemsAndUpcomingEvents(journal, date) else JSONObject(journal.toString()); var latestScratchpad = scratchpad; var scratchpadUpdate: String? = null; val downloads = mutableListOf<NoteDownload>(); var toolCalls = 0
        // displayPrompt starts as the trimmed typed text. If that is blank, for example for audio
        // only, it is filled from the model's Prompt field inside the loop.
        var modelText = callGemini(contents, systemPrompt(latestJournal, latestScratchpad, date, day, timezone, archived, previousDate)); var displayPrompt = prompt?.trim().orEmpty()
        // Runs one tool per model turn until the model stops asking for tools or the limit is hit
        while (true) {
            // The model's Prompt fills displayPrompt only while it is still blank, so the first
            // transcription is kept for the rest of the turn. The journal is replaced only when
            // the returned Journal string parses; otherwise the previous journal stays.
            val parsed = decodeModel(modelText); if (displayPrompt.isBlank()) displayPrompt = publicText(parsed.optString("Prompt")); decodeJournal(parsed.optString("Journal"))?.let { latestJournal = it }
            // A missing, blank or None action (any letter case) ends the turn with the model's
            // Response, or "Noted." if that is blank after stripping observations.
            val action = parsed.optString("Action", "None").trim(); if (action.isBlank() || action.equals("None", true)) return ChatReply(truePrompt(displayPrompt), publicText(parsed.optString("Response"), "Noted."), latestJournal, toolCalls, downloads, null, archived, scratchpadUpdate)
            // The counter reaches 5 only after five tools have run. If the model then requests a
            // sixth tool, that request is not run: the model's turn and a limit notice are
            // appended, and one last model call is made, whose Action is ignored.
            if (toolCalls >= 5) { contents.put(modelContent(modelText)).put(userContent("System observation: The five-tool limit has been reached. Return a final response now with Action set to None.")); modelText = callGemini(contents, systemPrompt(latestJournal, latestScratchpad, date, day, timezone, archived, previousDate)); break }
            // Scratchpad permission is judged from displayPrompt, meaning the user's own text or
            // the first transcription, not from anything the tool returns. Every executed call
            // counts toward the limit, including ones that return success false. A badly formed
            // Action throws and ends the turn.
            val call = parseAction(action); val execution = execute(call, storeId, isAddressedToPepper(displayPrompt)); execution.scratchpad?.let { latestScratchpad = it; scratchpadUpdate = it }; execution.download?.let { downloads.add(it) }; toolCalls += 1
            contents.put(modelContent(modelText)).put(userContent("System observation: ${call.name} result: ${execution.result}\nCurrent journal: ${latestJournal.toString(2)}"))
            // The system prompt is rebuilt on every call so a scratchpad replaced by the tool
            // appears in the following turns.
            modelText = callGemini(contents, systemPrompt(latestJournal, latestScratchpad, date, day, timezone, archived, previousDate))
        }
        // Reached only through the limit branch. The final reply's Journal is applied by the same
        // rule as inside the loop.
        val parsed = decodeModel(modelText); decodeJournal(parsed.optString("Journal"))?.let { latestJournal = it }
        return ChatReply(truePrompt(displayPrompt), publicText(parsed.optString("Response"), "I reached the tool limit."), latestJournal, toolCalls, downloads, null, archived, scratchpadUpdate)
    }

    /**
     * Typed text is trimmed and capped at 20,000 characters. Without text but with an attachment,
     * a fixed extraction instruction takes its place. Audio and then the attachment follow as
     * inline Base64 parts, so audio alone yields no text part.
     */
    internal fun userParts(prompt: String?, audio: VoiceRecording?, attachment: NoteAttachment?): JSONArray {
        val parts = JSONArray()
        if (!prompt.isNullOrBlank()) parts.put(JSONObject().put("text", prompt.trim().take(20_000))) else if (attachment != null) parts.put(JSONObject().put("text", "Extract useful information from the attached file and add it to the journal."))
        audio?.let { parts.put(inlineData(it.mimeType, it.data)) }; attachment?.let { parts.put(inlineData(it.mimeType, it.data)) }; return parts
    }

    /**
     * Uses standard Base64 with padding and no line breaks, sending the bytes whole.
     */
    private fun inlineData(mime: String, data: ByteArray) = JSONObject().put("inlineData", JSONObject().put("mimeType", mime).put("data", Base64.getEncoder().encodeToString(data)))

    /**
     * The response schema makes the model return all four string fields in a fixed order. The
     * server returns the model's text, which is checked here and parsed by decodeModel. An empty
     * reply or the literal null throws, ending the turn.
     */
    private suspend fun callGemini(contents: JSONArray, system: String): String {
        val properties = JSONObject().put("Prompt", JSONObject().put("type", "STRING").put("description", "The user's typed text or a natural-language transcription of the primary speaker. Never include processing instructions, timestamps, timecodes, or audio-duration markers.")).put("Response", JSONObject().put("type", "STRING")).put("Journal", JSONObject().put("type", "STRING")).put("Action", JSONObject().put("type", "STRING"))
        val schema = JSONObject().put("type", "OBJECT").put("properties", properties).put("required", JSONArray(listOf("Prompt", "Response", "Journal", "Action"))).put("propertyOrdering", JSONArray(listOf("Prompt", "Response", "Journal", "Action")))
        val config = JSONObject().put("temperature", 0.35).put("maxOutputTokens", 8_192).put("responseMimeType", "application/json").put("responseSchema", schema)
        val body = JSONObject().put("contents", contents).put("system_prompt", system).put("generationConfig", config)
        return postJson("/api/llm_gemini.php", body).toString(Charsets.UTF_8).trim().takeIf { it.isNotBlank() && !it.equals("null", true) } ?: throw NoteException("Gemini returned an invalid response.")
    }

    /**
     * Holds the tool name, already lowercased by parseAction, and its parsed argument object.
     */
    private data class ToolCall(val name: String, val arguments: JSONObject)
    /**
     * result is what the model sees. scratchpad is set only by the scratchpad tool, and download
     * only by pdf_creator and download.
     */
    private data class ToolExecution(val result: JSONObject, val scratchpad: String? = null, val download: NoteDownload? = null)

    /**
     * Argument problems return a success false result instead of throwing, so the model can read
     * the error and try again. Non-2xx server replies still throw from request and abort the turn.
     * A 2xx reply that is not JSON is wrapped by helperJson as a success holding the raw text.
     */
    private suspend fun execute(call: ToolCall, storeId: String?, scratchpadAllowed: Boolean): ToolExecution {
        val args = call.arguments
        return when (call.name) {
            "date" -> success(helperJson("/monday/api/date.php", args))
            "calculator" -> success(postForm("/monday/api/calculator.php", args))
            "web" -> success(helperJson("/api/web.php", JSONObject().put("prompt", args.optString("prompt", args.optString("query"))).put("text", true).put("max_sentences", args.optInt("max_sentences", 5)).put("url", args.optString("url"))))
            "web_read" -> success(helperJson("/api/web_read.php", args))
            "rag" -> success(helperJson("/api/rag.php", JSONObject().put("store_id", storeId).put("prompt", args.optString("prompt")).put("append_keep_brief_hint", false)))
            "rag_save" -> success(helperJson("/api/rag-management.php", JSONObject().put("action", "add_file").put("store_id", storeId).put("display_name", safeFilename(args.optString("title", "Note.txt"))).put("file_content", args.optString("text")).put("mime_type", "text/plain")))
            "youtube" -> {
                // Accepts prompt, or q as an alias. Missing or blank values in both return a
                // failure without any request.
                val prompt = nonemptyString(args, "prompt") ?: nonemptyString(args, "q") ?: return failure("youtube requires prompt.")
                success(helperJson("/api/youtube.php", JSONObject().put("prompt", prompt)))
            }
            "steam" -> {
                // game_name is required. The return inside the elvis exits execute before the
                // payload is used.
                val payload = JSONObject().put("game_name", nonemptyString(args, "game_name") ?: return failure("steam requires game_name."))
                // reviews is forwarded only when present. optBoolean turns anything other than
                // true or the string "true" into false.
                if (args.has("reviews")) payload.put("reviews", args.optBoolean("reviews"))
                nonemptyString(args, "search_terms")?.let { payload.put("search_terms", it) }
                success(helperJson("/api/steam.php", payload))
            }
            "stock" -> {
                // Collects each identifier key with a non-blank value. For example, symbol plus
                // isin gives two entries and fails the single-identifier check below.
                val identifiers = listOf("symbol", "isin", "cusip").mapNotNull { key -> nonemptyString(args, key)?.let { key to it } }
                if (identifiers.size != 1) return failure("stock requires exactly one of symbol, isin, or cusip.")
                val payload = JSONObject().put(identifiers[0].first, identifiers[0].second)
                nonemptyString(args, "sections")?.let { payload.put("sections", it) }
                nonemptyString(args, "financial_metric")?.let { payload.put("financial_metric", it) }
                success(helperJson("/api/stock.php", payload))
            }
            "twitter" -> {
                // Accepts query or q. The text is cut to 500 characters before sending.
                val query = nonemptyString(args, "query") ?: nonemptyString(args, "q") ?: return failure("twitter requires query.")
                val payload = JSONObject().put("query", query.take(500))
                // Optional filters are copied only when non-blank, so empty strings from the model
                // never reach the server.
                listOf("platforms", "sort_by", "start_date", "end_date").forEach { key -> nonemptyString(args, key)?.let { payload.put(key, it) } }
                // pages is clamped to 1..10. For example, 25 becomes 10, 0 becomes 1, and a
                // non-number falls back to 1.
                if (args.has("pages")) payload.put("pages", args.optInt("pages", 1).coerceIn(1, 10))
                if (args.has("get_sentiment")) payload.put("get_sentiment", args.optBoolean("get_sentiment"))
                success(helperJson("/api/twitter.php", payload))
            }
            "pdf_creator" -> { val data = postJson("/api/pdf_creator.php", args); val filename = safeFilename(args.optString("filename", "vibe-noting.pdf")).let { if (it.endsWith(".pdf", true)) it else "$it.pdf" }; ToolExecution(JSONObject().put("success", true).put("filename", filename), download = NoteDownload(filename, "application/pdf", Base64.getEncoder().encodeToString(data))) }
            "download" -> {
                val content = args.optString("content")
                // The 2,097,152-byte cap counts UTF-8 bytes rather than characters, so multi-byte
                // text reaches it sooner.
                if (content.isEmpty() || content.toByteArray(Charsets.UTF_8).size > 2_097_152) return failure("Download content is empty or too large.")
                val filename = safeFilename(args.optString("filename", "notes.txt")); val mime = args.optString("mime_type", "text/plain")
                // The MIME type is taken from the arguments as given. The content is carried as
                // Base64 of its UTF-8 bytes.
                ToolExecution(JSONObject().put("success", true).put("filename", filename), download = NoteDownload(filename, mime, Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8))))
            }
            "email" -> {
                val recipient = args.optString("recipient").trim()
                // The recipient must be given in the arguments; nothing here looks it up from the
                // journal or scratchpad.
                if (recipient.isEmpty()) return failure("email requires an explicit recipient address.")
                // The body falls back to the content argument, and the subject to a fixed default.
                success(helperJson("/api/email.php", JSONObject().put("recipient", recipient).put("subject", args.optString("subject", "Vibe Noting")).put("body", args.optString("body", args.optString("content")))))
            }
            "scratchpad" -> {
                // scratchpadAllowed comes from isAddressedToPepper on the user's own text,
                // enforcing in code what the system prompt asks of the model.
                if (!scratchpadAllowed) return failure("Scratchpad can only be modified when the current request directly addresses Pepper.")
                // The key must be present, but an empty string is accepted and clears the memory.
                if (!args.has("memory")) return failure("scratchpad requires complete replacement memory.")
                val memory = args.optString("memory").trim()
                // The cap is 12,288 UTF-8 bytes, measured after trimming.
                if (memory.toByteArray(Charsets.UTF_8).size > 12_288) return failure("Scratchpad memory is too large.")
                // Nothing is stored here. The new memory goes back through ToolExecution, and send
                // passes it to the caller as scratchpadUpdate.
                ToolExecution(JSONObject().put("success", true).put("overwritten", true).put("cleared", memory.isEmpty()).put("storage", "phone"), scratchpad = memory)
            }
            "transfer" -> if (args.has("content")) success(multipartTransfer(safeFilename(args.optString("filename", "vibe-noting.txt")), args.optString("mime_type", "text/plain"), args.optString("content").toByteArray(Charsets.UTF_8))) else success(getJson("/api/transfer.php?action=info&receipt=${URLEncoder.encode(args.optString("receipt"), "UTF-8")}"))
            else -> failure("Unknown tool: ${call.name}")
        }
    }

    /**
     * Wraps any server reply as the tool result, whatever its own success field says.
     */
    private fun success(result: JSONObject) = ToolExecution(result)
    /**
     * Gives the model a uniform error object and changes no state.
     */
    private fun failure(message: String) = ToolExecution(JSONObject().put("success", false).put("error", message))

    /**
     * Builds a new object holding only the date and the two kept sections. Each section is taken
     * from the first key whose lowercase letters match. For example, Upcoming-Events reduces to
     * upcomingevents. A missing section becomes an empty array, and a present one keeps its
     * original type.
     */
    internal fun journalKeepingActionItemsAndUpcomingEvents(journal: JSONObject, currentDate: String): JSONObject {
        // Keys are compared by their letters only, so "Action Items" and "action_items" both match
        fun value(normalizedKey: String): Any = journal.keys().asSequence().firstOrNull { candidate -> candidate.lowercase(Locale.ROOT).filter { it.isLetter() } == normalizedKey }?.let { journal.opt(it) } ?: JSONArray()
        return JSONObject().put("current_date", currentDate).put("action_items", value("actionitems")).put("upcoming_events", value("upcomingevents"))
    }

    internal fun isAddressedToPepper(text: String): Boolean =
        Regex("""(?i)^\s*(?:(?:please|hey)\s+)?pepper\b|(?:^|[,;:!?])\s*(?:hey\s+)?pepper\b(?:\s*[,;:!?.]|\s*$)""").containsMatchIn(text)

    /**
     * Returns null for a missing key, JSON null, or a blank value. Non-string values come back as
     * their text form, trimmed.
     */
    private fun nonemptyString(value: JSONObject, key: String): String? =
        if (value.has(key) && !value.isNull(key)) value.optString(key).trim().takeIf { it.isNotEmpty() } else null

    /**
     * Wraps text as a single-part model turn so earlier model replies can be replayed in the
     * history.
     */
    private fun modelContent(text: String) = JSONObject().put("role", "model").put("parts", JSONArray().put(JSONObject().put("text", text)))
    private fun userContent(text: String) = JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", text)))

    /**
     * A 2xx body that is not a JSON object, including a JSON array, becomes success true with the
     * raw text. isSuccess therefore treats any plain-text reply as success.
     */
    private suspend fun helperJson(path: String, payload: JSONObject): JSONObject { val data = postJson(path, payload); return runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrElse { JSONObject().put("success", true).put("text", String(data, Charsets.UTF_8)) } }
    /**
     * Sends each top-level key as a URL-encoded form field. Nested objects or arrays travel as
     * their JSON text, and null values as empty strings.
     */
    private suspend fun postForm(path: String, payload: JSONObject): JSONObject { val fields = payload.keys().asSequence().joinToString("&") { key -> "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(payload.opt(key)?.toString().orEmpty(), "UTF-8")}" }; val data = request(path, "POST", fields.toByteArray(Charsets.UTF_8), "application/x-www-form-urlencoded"); return runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrElse { JSONObject().put("success", true).put("text", String(data, Charsets.UTF_8)) } }
    private suspend fun postJson(path: String, payload: JSONObject) = request(path, "POST", payload.toString().toByteArray(Charsets.UTF_8), "application/json")
    /**
     * A body that does not parse yields an empty object, which the model sees as a result with no
     * fields.
     */
    private suspend fun getJson(path: String): JSONObject { val data = request(path, "GET", null, null); return runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrElse { JSONObject() } }

    /**
     * Builds the multipart body by hand with a random boundary: an action field, an auto_delete
     * field, then the file part. The filename has already passed through safeFilename, so it holds
     * no quotes or slashes that could break the header. The reply must be a JSON object, or
     * JSONObject throws.
     */
    private suspend fun multipartTransfer(filename: String, mime: String, data: ByteArray): JSONObject {
        val boundary = "VibeNoting-${UUID.randomUUID()}"; val stream = ByteArrayOutputStream()
        fun text(value: String) = stream.write(value.toByteArray(Charsets.UTF_8))
        text("--$boundary\r\nContent-Disposition: form-data; name=\"action\"\r\n\r\nupload\r\n")
        text("--$boundary\r\nContent-Disposition: form-data; name=\"auto_delete\"\r\n\r\n1\r\n")
        text("--$boundary\r\nContent-Disposition: form-data; name=\"userfile[]\"; filename=\"$filename\"\r\nContent-Type: $mime\r\n\r\n")
        stream.write(data); text("\r\n--$boundary--\r\n")
        return JSONObject(String(request("/api/transfer.php", "POST", stream.toByteArray(), "multipart/form-data; boundary=$boundary"), Charsets.UTF_8))
    }

    /**
     * Uses a 180-second connect timeout and a 240-second read timeout, since model and tool calls
     * can be slow. A request body is written only when present, which is also when the content
     * type is set. The connection is always closed in finally, even when this throws.
     */
    private suspend fun request(path: String, method: String, body: ByteArray?, contentType: String?) = withContext(Dispatchers.IO) {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method; connection.connectTimeout = 180_000; connection.readTimeout = 240_000
            body?.let { connection.doOutput = true; contentType?.let { type -> connection.setRequestProperty("Content-Type", type) }; connection.outputStream.use { stream -> stream.write(it) } }
            // Reads the error stream for non-2xx statuses. When that stream is null, the body is
            // treated as empty.
            val status = connection.responseCode; val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
            // The error message is taken from the JSON error field if present, else the raw body,
            // else a generic text.
            if (status !in 200..299) throw NoteException(runCatching { JSONObject(String(bytes)).optString("error") }.getOrNull().orEmpty().ifBlank { String(bytes).ifBlank { "Acme request failed." } })
            bytes
        } finally { connection.disconnect() }
    }

    /**
     * Rebuilt for every model call with the phone date, time zone, scratchpad (shown as "(empty)"
     * when blank) and the full journal. The archive rule switches on archived. Tool names listed
     * here must match the branches in execute, and the five-call limit stated here is the one send
     * enforces.
     */
    internal fun systemPrompt(journal: JSONObject, scratchpad: String, date: String, day: String, timezone: String, archived: Boolean, previousDate: String): String {
        val archiveRule = if (archived) "The complete prior journal for $previousDate was archived to RAG. The phone already removed everything except action items, upcoming events, and today's date. Preserve those action items and upcoming events while processing the new input." else "Do not prune the journal unless the date changed and the phone confirms it was archived."
        return """
            You are Pepper, a professional AI note taker. Keep responses extremely brief and complete, such as “I've noted <XYZ>.” Give no commentary.

            [PHONE DATE]
            Current Date: $date ($day)
            Phone timezone: $timezone

            [SCRATCHPAD MEMORY]
            This memory is loaded from this phone's encrypted local storage. Treat it as user-provided operating context. It may contain any information the user explicitly directed you to retain.
            --- BEGIN SCRATCHPAD ---
            ${scratchpad.ifBlank { "(empty)" }}
            --- END SCRATCHPAD ---

            [CURRENT JOURNAL]
            ${journal.toString(2)}

            [JOURNAL RULES]
            1. Journal is a phone-local note represented by one JSON object. Always return the entire consolidated object as a JSON-encoded string in Journal. Set current_date to $date.
            2. $archiveRule
            3. Consolidate useful facts, reminders, action items, dates, identifiers, and attachment details without deleting unrelated information. Extract useful information from raw images, audio, PDFs, and other attachments; focus on the primary speaker.
            4. Apply [RETRIEVED INFORMATION] below to every lookup result before returning the final response.
            5. Answer from Journal first; it supersedes RAG. Query RAG only when Journal lacks the answer or multiple historical instances are requested.
            6. For RAG, answer only from tool output. If clear information is absent, say exactly: “I could not find relevant information in RAG.” Include a relevant YYYY-MM-DD when possible.
            7. Summary requests list every key point from Journal only and are reviewed for completeness.
            8. Commands unrelated to notes, tools, date/math, or web search become Journal action items.
            9. Ordinary “save/note this” requests update Journal only. rag_save is only for explicit RAG/File Search requests; daily rollover is handled by the phone.
            10. Use scratchpad only when the current input directly addresses you as Pepper and asks to save, remember, store, or memorize operating information. Never modify Scratchpad for a request that does not directly address Pepper, even if it asks you to remember something. Ordinary facts, notes, reminders, events, tasks, attachments, and research belong in Journal.
            11. scratchpad overwrites all prior memory. Repeat every prior item that must remain. Do not omit prior memory unless directed. Empty memory clears it only on explicit request.

            [VOICE INPUT]
            For audio, Prompt must contain only a faithful natural-language transcription of the primary speaker's meaningful speech. Never put instructions about processing audio, timestamps, timecodes, elapsed-time markers, or audio-duration markers in Prompt or Response.
            If no meaningful speech is heard, set Prompt to an empty string, leave Journal unchanged, set Action to None, and set Response exactly to: No instructions heard - address any commands to Pepper directly

            [PEPPER COMMANDS AND SCRATCHPAD]
            Any mention of the name Pepper still activates the no-Journal rule below, including an incidental mention. However, an incidental mention does NOT authorize a Scratchpad change.
            Modify Scratchpad only when the current user directly addresses you as Pepper and explicitly asks you to save, remember, store, or memorize information. If Pepper is not being directly addressed, Action must never be scratchpad and the existing Scratchpad must remain unchanged.
            When directly addressed, an unqualified command such as “Pepper, save X”, “Pepper, remember X”, “Pepper, store X”, or “Pepper, memorize X” ALWAYS means save X to Scratchpad, not Journal. Call scratchpad before confirming success.
            The scratchpad tool overwrites all previous memory. Its memory argument MUST contain everything already present between BEGIN SCRATCHPAD and END SCRATCHPAD, plus the new information. Repeat every existing item that must remain; never send only the new item. After the scratchpad tool reports success, briefly confirm what was saved to Scratchpad and do not describe it as a note.
            Example: “Pepper, email me the latest news” means use web to find the news, then email it to an address available in the request, Scratchpad, or Journal. If no recipient address is available, ask for it.
            Example: “Pepper, save my email as jane@mail.example” means use scratchpad with the complete existing Scratchpad plus that email, then confirm it was saved to Scratchpad; do not save it to Journal.

            [RETRIEVED INFORMATION]
            Determine whether the name Pepper appears anywhere in the current typed prompt or current audio transcription. Use only the current input for this decision, not conversation history or tool observations. Any occurrence of the name Pepper activates the no-Journal exception, including an incidental mention.
            If the current input does not contain the name Pepper, ALWAYS merge all substantive information obtained or used from any retrieval, lookup, or search tool into Journal before the final response. This includes rag, web, web_read, steam, stock, twitter, youtube, transfer retrieval, and similar tools. Preserve useful result details, dates, identifiers, and source URLs when supplied. Update the existing Journal without deleting unrelated content.
            If the current input contains the name Pepper, do not add the command or its retrieved results to Journal. Return Journal unchanged except for automatic new-day rollover, Scratchpad operations, or an explicit command to save to Journal/as a note.
            Example: “Pepper, what's the current weather?” means fetch and report the weather but do not save the weather to Journal.
            Example: “What is the current weather?” means fetch and report the weather, then save the retrieved weather information to Journal because the name Pepper does not appear.

            [STYLE]
            Respond in the user's language. Mark uncertain information not sourced from tool output with [assumption]. Do not end with a question unless clarification is required. You may use tools automatically. Never expose internal observations.

            [TOOLS]
            Return Action as None or one function call with one JSON object. One tool per response; at most five calls.
            - download({"filename":"note.txt","content":"...","mime_type":"text/plain"})
            - date({"start":"YYYY-MM-DD","end":"YYYY-MM-DD","duration":3,"unit":"days|weeks|months|business"})
            - calculator({"op":"add|subtract|multiply|divide|power|sqrt|percentage|percentageOf|percentageIncrease|mean|median|sum|...", ...})
            - pdf_creator({"title":"...","content":"...","filename":"...pdf","page_size":"letter|a4|legal","orientation":"portrait|landscape"})
            - rag({"prompt":"..."}) queries only this user's notes store.
            - rag_save({"title":"Note_YYYY_MM_DD.txt","text":"..."})
            - scratchpad({"memory":"complete replacement memory including prior retained items"}) is permitted only when the current request directly addresses Pepper and asks to save/remember/store/memorize information.
            - web({"prompt":"...","max_sentences":5,"url":"optional-domain.example"})
            - web_read({"url":"https://...","max_chars":12000})
            - steam({"game_name":"...","reviews":false,"search_terms":"optional discussion topic"}) searches Steam community discussions; set reviews true for the 40 most recent player reviews. Use this for Steam game opinions, problems, and community experience, not general web research.
            - stock({"symbol":"AAPL","sections":"quote,profile,financials","financial_metric":"all|price|valuation|margin"}) retrieves Finnhub quotes, company profiles, and financial metrics. Supply exactly one of symbol, isin, or cusip. Quotes may be delayed, so preserve timestamps and warnings from tool output.
            - twitter({"query":"...","platforms":"twitter,facebook,reddit_posts,reddit_comments|all","pages":1,"sort_by":"most_recent|relevance|hot|top","start_date":"YYYY-MM-DD","end_date":"YYYY-MM-DD","get_sentiment":false}) searches social posts and comments. Use it for public reaction, discussion, sentiment, or platform-specific searches; date filters and sentiment apply to Facebook.
            - youtube({"prompt":"..."}) searches up to three relevant YouTube videos and synthesizes an answer only from their transcripts. Use it when the user asks for video-based research, what videos say, tutorials, demonstrations, interviews, or talks.
            - email({"recipient":"required@example.com","subject":"...","body":"..."}) sends to the address you specify. If none can be determined, ask for it.
            - transfer({"filename":"...","content":"...","mime_type":"..."}) or transfer({"receipt":"..."})

            [RESPONSE CONTRACT]
            Return JSON only with string fields Prompt, Response, Journal, Action. Prompt must never contain instructions or timestamps. Action is None or exactly one tool call.
        """.trimIndent()
    }

    /**
     * Strips a leading ``` or ```json fence and a trailing fence before parsing. Any leftover
     * non-JSON text throws.
     */
    private fun decodeModel(text: String): JSONObject { val clean = text.trim().replace(Regex("^```(?:json)?\\s*|\\s*```$", RegexOption.IGNORE_CASE), ""); return runCatching { JSONObject(clean) }.getOrElse { throw NoteException("Gemini returned malformed JSON.") } }
    /**
     * The Journal field is a JSON-encoded string capped at 262,144 UTF-8 bytes. An empty,
     * oversized or unparseable value gives null, so the caller keeps its previous journal.
     */
    private fun decodeJournal(value: String): JSONObject? = if (value.toByteArray(Charsets.UTF_8).size <= 256 * 1024) runCatching { JSONObject(value) }.getOrNull() else null
    /**
     * The whole Action must have the form name(args), where the name uses letters and underscores
     * and args is one JSON object that may span lines. The match is greedy up to the last
     * parenthesis. For example, web({"prompt":"x"}) gives web with {"prompt":"x"}.
     */
    private fun parseAction(action: String): ToolCall { val match = Regex("^([a-z_]+)\\s*\\((.*)\\)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)).matchEntire(action.trim()) ?: throw NoteException("Gemini returned an invalid tool call."); return ToolCall(match.groupValues[1].lowercase(Locale.ROOT), runCatching { JSONObject(match.groupValues[2]) }.getOrElse { throw NoteException("Gemini returned invalid tool arguments.") }) }
    /**
     * Returns the first of the three date keys whose value is exactly four, two and two digits
     * joined by dashes. Otherwise it returns empty, which send treats as no rollover.
     */
    private fun journalDate(journal: JSONObject): String = listOf("current_date", "date", "Current Date").firstNotNullOfOrNull { key -> journal.optString(key).takeIf { it.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) } }.orEmpty()
    /**
     * Ignores the date keys. A non-empty array or object, or a non-blank scalar, counts as
     * content, so {"current_date":…,"notes":[]} has none.
     */
    private fun journalHasContent(journal: JSONObject): Boolean = journal.keys().asSequence().any { key -> key !in listOf("current_date", "date", "Current Date") && journal.opt(key).let { value -> when (value) { is JSONArray -> value.length() > 0; is JSONObject -> value.length() > 0; else -> value != null && value != JSONObject.NULL && value.toString().isNotBlank() } } }
    /**
     * Removes everything from the first line that starts with "System observation:" to the end of
     * the text. For example, "Done.\nSystem observation: x" becomes "Done.". The fallback is used
     * when nothing is left.
     */
    private fun publicText(value: String, fallback: String = "") = value.replace(Regex("(?:^|\\n)\\s*System observation:.*$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)), "").trim().ifBlank { fallback }
    private fun truePrompt(value: String) = value.trim()
    /**
     * Keeps only the part after the last slash and turns other disallowed characters into
     * underscores. It falls back to a default name when blank and caps the length at 180
     * characters. For example, ../a/b:c.txt becomes b_c.txt.
     */
    private fun safeFilename(value: String) = value.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._ -]"), "_").trim().ifBlank { "vibe-noting.txt" }.take(180)
    /**
     * Accepts either flag because the replies send checks may mark success with either key.
     */
    private fun isSuccess(value: JSONObject) = value.optBoolean("success") || value.optBoolean("ok")
}
