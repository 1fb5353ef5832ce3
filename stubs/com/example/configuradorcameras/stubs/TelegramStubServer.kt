// Stand-in for the Telegram Bot API (https://api.telegram.org/bot<token>/<method>): it answers
// sendMessage, sendPhoto and sendMediaGroup for the bot token it was started with, in the Bot
// API's JSON shape, and keeps the texts and photos it received per chat.
package com.example.configuradorcameras.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class TelegramStubServer(private val botToken: String) : Closeable {

    class ReceivedText(val chatId: String, val text: String)

    class ReceivedPhoto(val chatId: String, val method: String, val fileName: String?, val bytes: ByteArray, val caption: String?)

    private val server = StubHttp.loopbackServer()
    private val nextMessageId = AtomicInteger(1)

    val texts = CopyOnWriteArrayList<ReceivedText>()
    val photos = CopyOnWriteArrayList<ReceivedPhoto>()

    /** The address to give the app as telegram_api_base_url. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.trim('/')
            val token = path.substringBefore('/').removePrefix("bot")
            val method = path.substringAfter('/', "")
            if (!path.startsWith("bot") || token != botToken) {
                StubHttp.respond(exchange, 401, error(401, "Unauthorized"))
                return@createContext
            }
            // A JSON body is read as a url-encoded form, giving no chat_id and a 400, though the
            // Bot API accepts application/json.
            val fields = StubHttp.readForm(exchange).associateBy { it.name }
            val chatId = fields["chat_id"]?.text
            // Any non-empty chat_id passes; Telegram answers 400 "chat not found" for chats the
            // bot cannot reach.
            if (chatId.isNullOrEmpty()) {
                StubHttp.respond(exchange, 400, error(400, "Bad Request: chat_id is empty"))
                return@createContext
            }
            when (method) {
                "sendMessage" -> {
                    val text = fields["text"]?.text
                    if (text.isNullOrEmpty()) {
                        StubHttp.respond(exchange, 400, error(400, "Bad Request: message text is empty"))
                    } else {
                        texts += ReceivedText(chatId, text)
                        StubHttp.respond(exchange, 200, ok(messageResult(chatId).apply { addProperty("text", text) }.toString()))
                    }
                }
                "sendPhoto" -> {
                    val photo = fields["photo"]
                    // Only an uploaded file counts; a file_id or URL string, which Telegram
                    // accepts, gives 400 here.
                    if (photo?.fileName == null) {
                        StubHttp.respond(exchange, 400, error(400, "Bad Request: there is no photo in the request"))
                    } else {
                        photos += ReceivedPhoto(chatId, method, photo.fileName, photo.bytes, fields["caption"]?.text)
                        StubHttp.respond(exchange, 200, ok(messageResult(chatId).toString()))
                    }
                }
                "sendMediaGroup" -> {
                    // Each media item names its file part with attach://<part name>.
                    val media = runCatching { JsonParser.parseString(fields["media"]?.text.orEmpty()).asJsonArray }.getOrNull()
                    val items = media?.map { it.asJsonObject }.orEmpty()
                    val parts = items.map { item ->
                        fields[item.get("media")?.asString.orEmpty().removePrefix("attach://")]
                    }
                    when {
                        items.size !in 2..10 -> StubHttp.respond(exchange, 400, error(400, "Bad Request: media must include 2-10 items"))
                        parts.any { it?.fileName == null } -> StubHttp.respond(exchange, 400, error(400, "Bad Request: wrong file identifier/HTTP URL specified"))
                        else -> {
                            val results = items.indices.map { index ->
                                val part = parts[index]!!
                                photos += ReceivedPhoto(chatId, method, part.fileName, part.bytes, items[index].get("caption")?.asString)
                                messageResult(chatId).toString()
                            }
                            StubHttp.respond(exchange, 200, ok(results.joinToString(",", "[", "]")))
                        }
                    }
                }
                else -> StubHttp.respond(exchange, 404, error(404, "Not Found"))
            }
        }
    }

    private fun messageResult(chatId: String) = JsonObject().apply {
        addProperty("message_id", nextMessageId.getAndIncrement())
        // The chat id goes out as a JSON string with no chat type; Telegram sends an integer id
        // and a type.
        add("chat", JsonObject().apply { addProperty("id", chatId) })
        addProperty("date", System.currentTimeMillis() / 1000)
    }

    private fun ok(result: String) = """{"ok":true,"result":$result}"""

    private fun error(code: Int, description: String) =
        JsonObject().apply {
            addProperty("ok", false)
            addProperty("error_code", code)
            addProperty("description", description)
        }.toString()

    fun start(): TelegramStubServer {
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
    }
}
