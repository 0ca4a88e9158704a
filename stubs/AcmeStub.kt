// Stand-in for the acme server's endpoints that PepperOrchestrator calls, on a loopback port.
// The model behind /api/llm_gemini.php and the web/social lookups are plain stand-ins: no package can be those services.
package acme

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONArray
import org.json.JSONObject

class AcmeStub : AutoCloseable {
    val stores: MutableMap<String, MutableMap<String, String>> = ConcurrentHashMap()
    val emails: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val requests: MutableList<Pair<String, String>> = Collections.synchronizedList(mutableListOf())
    private val userStores = ConcurrentHashMap<String, String>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val executor = Executors.newCachedThreadPool()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String

    private class Upload(val filename: String, val mime: String, val size: Int)
    private class Fail(val status: Int, message: String) : Exception(message)
    private class Reply(val bytes: ByteArray, val type: String = "application/json", val status: Int = 200)

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.executor = executor; server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    override fun close() { server.stop(0); executor.shutdownNow() }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path; val body = ex.requestBody.readBytes()
            requests.add(path to String(body, Charsets.UTF_8))
            val reply = try {
                route(ex, path, body)
            } catch (e: Exception) {
                JSONObject().put("error", e.message?.ifBlank { null } ?: "Bad request").reply((e as? Fail)?.status ?: 400)
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
            ex.responseBody.use { it.write(reply.bytes) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, path: String, body: ByteArray): Reply = when (path) {
        "/api/rag-management.php" -> ragManagement(json(body)).reply()
        "/api/rag.php" -> rag(json(body)).reply()
        "/monday/api/date.php" -> date(json(body)).reply()
        "/monday/api/calculator.php" -> calculator(form(String(body, Charsets.UTF_8))).reply()
        "/api/pdf_creator.php" -> Reply(pdf(json(body)), "application/pdf")
        "/api/transfer.php" -> transfer(ex, body).reply()
        "/api/email.php" -> json(body).let { j ->
            j.req("recipient"); emails.add(j)
            ok().put("sent", true).put("note", "kept by the acme stand-in; no mail leaves this machine").reply()
        }
        "/api/web.php", "/api/web_read.php", "/api/youtube.php", "/api/steam.php", "/api/stock.php", "/api/twitter.php" -> {
            val tool = path.substringAfterLast('/').removeSuffix(".php")
            ok().put("stand_in", true).put("text", "No network here: $tool cannot look up ${json(body)}.").reply()
        }
        "/api/tts.php" -> Reply(wav(json(body).req("text")), "audio/wav")
        "/api/llm_gemini.php" -> model(json(body)).reply()
        else -> throw Fail(404, "Unknown path: $path")
    }

    private fun bad(message: String): Nothing = throw IllegalArgumentException(message)
    private fun ok() = JSONObject().put("success", true)
    private fun JSONObject.reply(status: Int = 200) = Reply(toString().toByteArray(Charsets.UTF_8), status = status)
    private fun json(body: ByteArray) = JSONObject(String(body, Charsets.UTF_8))
    private fun JSONObject.req(key: String): String = optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() } ?: bad("Missing field: $key")
    private fun form(text: String) = text.split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }
    private fun store(id: String) = stores[id] ?: bad("Unknown store: $id")
    private fun words(text: String) = Regex("[\\p{L}\\p{N}]{3,}").findAll(text.lowercase()).map { it.value }.toSet()

    private fun ragManagement(j: JSONObject): JSONObject = when (val action = j.optString("action")) {
        "create_store" -> {
            var created = false
            val id = userStores.computeIfAbsent(j.req("user_id")) { "store-${UUID.randomUUID()}".also { s -> created = true; stores[s] = ConcurrentHashMap() } }
            ok().put("store_id", id).put("created", created)
        }
        "add_file" -> {
            val files = store(j.req("store_id")); val name = j.req("display_name")
            if (!j.has("file_content")) bad("Missing field: file_content")
            files[name] = j.getString("file_content")
            ok().put("file", name)
        }
        else -> bad("Unknown action: $action")
    }

    private fun rag(j: JSONObject): JSONObject {
        val files = store(j.req("store_id")); val prompt = j.optString("prompt"); val asked = words(prompt)
        val hits = files.entries.sortedBy { it.key }.filter { e -> words(e.value).any { it in asked } }
        return ok().put("text", if (hits.isEmpty()) "No stored note matches \"$prompt\"." else hits.joinToString("\n") { "${it.key}: ${it.value}" })
    }

    private fun date(j: JSONObject): JSONObject {
        val start = j.optString("start").ifBlank { null }?.let { LocalDate.parse(it) } ?: LocalDate.now()
        val unit = j.optString("unit").ifBlank { "days" }
        j.optString("end").ifBlank { null }?.let { LocalDate.parse(it) }?.let { end ->
            val result = ok().put("days", ChronoUnit.DAYS.between(start, end))
            if (unit == "business") {
                var d = minOf(start, end); var n = 0L
                while (d < maxOf(start, end)) { d = d.plusDays(1); if (d.dayOfWeek.value < 6) n++ }
                result.put("business_days", if (end < start) -n else n)
            }
            return result
        }
        val n = if (j.has("duration")) j.getLong("duration") else bad("date needs end or duration")
        val date = when (unit) {
            "days" -> start.plusDays(n)
            "weeks" -> start.plusWeeks(n)
            "months" -> start.plusMonths(n)
            "business" -> { // skips Saturdays and Sundays
                var d = start; var left = abs(n)
                while (left > 0) { d = d.plusDays(if (n < 0) -1L else 1L); if (d.dayOfWeek.value < 6) left-- }
                d
            }
            else -> bad("Unknown unit: $unit")
        }
        return ok().put("date", date.toString())
    }

    private fun calculator(f: Map<String, String>): JSONObject {
        val op = f["op"]?.trim()?.ifEmpty { null } ?: bad("Missing field: op")
        fun num(k: String) = (f[k] ?: bad("Missing operand: $k")).trim().toDoubleOrNull() ?: bad("Not a number: $k")
        fun nonZero(k: String) = num(k).also { if (it == 0.0) bad("Division by zero") }
        fun values() = Regex("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?").findAll(f["values"] ?: bad("Missing operand: values"))
            .map { it.value.toDouble() }.toList().ifEmpty { bad("No numbers in values") }
        val result = when (op) {
            "add" -> num("a") + num("b")
            "subtract" -> num("a") - num("b")
            "multiply" -> num("a") * num("b")
            "divide" -> nonZero("b").let { num("a") / it }
            "power" -> num("a").pow(num("b"))
            "sqrt" -> num("a").let { if (it < 0) bad("Square root of a negative number") else sqrt(it) }
            "percentage" -> num("a") / 100 * num("b")
            "percentageOf" -> nonZero("b").let { num("a") / it * 100 }
            "percentageIncrease" -> nonZero("a").let { (num("b") - it) / it * 100 }
            "mean" -> values().average()
            "median" -> values().sorted().let { s -> (s[(s.size - 1) / 2] + s[s.size / 2]) / 2 }
            "sum" -> values().sum()
            else -> bad("Unknown op: $op")
        }
        val number: Number = if (result % 1.0 == 0.0 && abs(result) < 1e15) result.toLong() else result
        return ok().put("op", op).put("result", number)
    }

    private fun pdf(j: JSONObject): ByteArray {
        val content = j.req("content")
        val size = when (j.optString("page_size").lowercase()) { "a4" -> PDRectangle.A4; "legal" -> PDRectangle.LEGAL; else -> PDRectangle.LETTER }
        val box = if (j.optString("orientation").equals("landscape", true)) PDRectangle(size.height, size.width) else size
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val lines = listOf(j.optString("title")) + content.split(Regex("\r?\n")).flatMap { wrap(it) }
        return PDDocument().use { doc ->
            var i = 0
            do {
                val page = PDPage(box).also { doc.addPage(it) }
                PDPageContentStream(doc, page).use { cs ->
                    var y = box.height - 60f
                    cs.beginText(); cs.setLeading(16f); cs.newLineAtOffset(50f, y)
                    while (i < lines.size && y > 50f) {
                        val line = lines[i].replace('\t', ' ').replace(Regex("[^\\x20-\\x7E\\xC0-\\xFF]"), "?") // Helvetica's WinAnsi characters only
                        cs.setFont(font, if (i++ == 0) 16f else 11f); cs.showText(line); cs.newLine(); y -= 16f
                    }
                    cs.endText()
                }
            } while (i < lines.size)
            ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
        }
    }

    private fun wrap(line: String, width: Int = 90): List<String> {
        val out = mutableListOf<String>(); var rest = line
        while (rest.length > width) {
            val cut = rest.lastIndexOf(' ', width).takeIf { it > 0 } ?: width
            out += rest.substring(0, cut); rest = rest.substring(cut).trimStart()
        }
        return out + rest
    }

    private fun transfer(ex: HttpExchange, body: ByteArray): JSONObject {
        if (ex.requestMethod.equals("GET", true)) {
            val q = form(ex.requestURI.rawQuery.orEmpty())
            if (q["action"] != "info") bad("Unknown action: ${q["action"]}")
            val receipt = q["receipt"]?.ifBlank { null } ?: bad("Missing field: receipt")
            val up = uploads[receipt] ?: throw Fail(404, "Unknown receipt: $receipt")
            return ok().put("receipt", receipt).put("filename", up.filename).put("mime_type", up.mime).put("size", up.size)
        }
        // ISO-8859-1 keeps every byte as one char
        val boundary = Regex("boundary=\"?([^\";]+)").find(ex.requestHeaders.getFirst("Content-Type").orEmpty())?.groupValues?.get(1) ?: bad("Missing multipart boundary")
        val part = String(body, Charsets.ISO_8859_1).split("--$boundary").firstOrNull { it.contains("name=\"userfile[]\"") } ?: bad("Missing userfile[] part")
        val split = part.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: bad("Malformed userfile[] part")
        val headers = part.substring(0, split)
        val size = part.substring(split + 4).removeSuffix("\r\n").length
        val name = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: "upload"
        val filename = String(name.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        val mime = Regex("(?i)Content-Type:\\s*([^\r\n]+)").find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
        val receipt = UUID.randomUUID().toString()
        uploads[receipt] = Upload(filename, mime, size)
        return ok().put("receipt", receipt).put("filename", filename).put("size", size)
    }

    private fun wav(text: String): ByteArray {
        val n = 400 * maxOf(1, text.length) // 50 ms of 8 kHz 8-bit silence per character
        val buf = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + n).put("WAVEfmt ".toByteArray()).putInt(16)
        buf.putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8).put("data".toByteArray()).putInt(n)
        repeat(n) { buf.put(0x80.toByte()) }
        return buf.array()
    }

    // The model stand-in: walks the tool calls written in the input, or notes the input in the journal
    private fun model(j: JSONObject): JSONObject {
        val contents = j.getJSONArray("contents")
        val items = (0 until contents.length()).map { contents.getJSONObject(it) }.ifEmpty { bad("contents is empty") }
        fun parts(c: JSONObject) = c.optJSONArray("parts")?.let { p -> (0 until p.length()).map { p.getJSONObject(it) } }.orEmpty()
        fun text(c: JSONObject) = parts(c).firstOrNull { it.has("text") }?.getString("text")
        fun observation(c: JSONObject) = c.optString("role") == "user" && text(c)?.startsWith("System observation:") == true
        val system = j.optString("system_prompt")
        val answer = JSONObject().put("Prompt", "").put("Action", "None")
        if (system.startsWith("Summarize the journal")) {
            val last = text(items.last()).orEmpty()
            val journal = JSONObject(last.substring(last.indexOf('{').takeIf { it >= 0 } ?: bad("No journal in the request")))
            // Unlike a model's written summary, this lists the journal's keys in sorted order with
            // their values, joins array items with semicolons, and skips current_date and blank
            // values.
            val summary = journal.keySet().sorted().filter { it != "current_date" }.mapNotNull { k ->
                val v = journal.get(k)
                (if (v is JSONArray) (0 until v.length()).joinToString("; ") { v.get(it).toString() } else v.toString()).ifBlank { null }?.let { "$k: $it" }
            }.joinToString(". ").ifEmpty { "No journal notes yet." }
            return answer.put("Response", summary).put("Journal", journal.toString())
        }
        val journalText = system.substringAfter("[CURRENT JOURNAL]", "").substringBefore("[JOURNAL RULES]").trim()
        val journal = if (journalText.isEmpty()) JSONObject() else JSONObject(journalText)
        val date = Regex("Current Date: (\\S+)").find(system)?.groupValues?.get(1) ?: LocalDate.now().toString()
        val at = items.indexOfLast { it.optString("role") == "user" && !observation(it) }.takeIf { it >= 0 } ?: bad("No user input in contents")
        val input = text(items[at])
        val observations = items.drop(at + 1).filter { observation(it) }.map { text(it).orEmpty() }
        val calls = Regex("([a-z_]+)\\((\\{.*?\\})\\)", RegexOption.DOT_MATCHES_ALL).findAll(input.orEmpty()).map { it.value }.toList()
        answer.put("Prompt", input.orEmpty()).put("Journal", journal.toString())
        val limit = observations.indexOfFirst { it.contains("five-tool limit") }
        if (limit >= 0) return answer.put("Response", "Tool limit reached after $limit tools.")
        // Unlike a model, which picks its own tools, this replies with the next call written in
        // the user's text: with two calls and one observation so far, Action is the second call.
        if (calls.size > observations.size) return answer.put("Response", "").put("Action", calls[observations.size])
        if (calls.isNotEmpty()) return answer.put("Response", "Tool results: " +
            observations.joinToString(" | ") { it.removePrefix("System observation: ").substringBefore("\nCurrent journal:") })
        // Inline audio and attachments are never read as a model would read them: each is noted
        // only by its MIME type and decoded byte size.
        val noted = listOfNotNull(input?.ifBlank { null }) + parts(items[at]).mapNotNull { it.optJSONObject("inlineData") }.map { d ->
            val mime = d.optString("mimeType"); val size = Base64.getDecoder().decode(d.optString("data")).size
            if (mime.startsWith("audio/")) "Voice note ($mime, $size bytes)" else "Attachment ($mime, $size bytes)"
        }
        if (noted.isEmpty()) return answer.put("Response", "Nothing to note.")
        val notes = journal.opt("notes").let { old -> old as? JSONArray ?: JSONArray().apply { if (old != null) put(old) } }
        noted.forEach { notes.put(it) }
        journal.put("notes", notes).put("current_date", date)
        val prompt = input?.ifBlank { null } ?: noted.firstOrNull { it.startsWith("Voice note (") }.orEmpty()
        return answer.put("Prompt", prompt).put("Response", "I've noted ${noted.joinToString("; ")}.").put("Journal", journal.toString())
    }
}
