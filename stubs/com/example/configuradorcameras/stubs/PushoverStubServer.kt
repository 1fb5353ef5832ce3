// Stand-in for Pushover's message API (POST 1/messages.json at https://api.pushover.net/): it
// accepts the form and multipart posts the app makes, checks the application token and user key
// it was started with, and keeps every accepted message.
package com.example.configuradorcameras.stubs

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class PushoverStubServer(
    private val appToken: String,
    private val userKey: String
) : Closeable {

    class ReceivedMessage(
        val token: String,
        val user: String,
        val title: String?,
        val message: String,
        val priority: String?,
        val attachment: ByteArray?,
        val attachmentContentType: String?
    )

    private val server = StubHttp.loopbackServer()

    /** The messages accepted so far, in arrival order. */
    val messages = CopyOnWriteArrayList<ReceivedMessage>()

    /** The address to give the app as pushover_base_url. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/1/messages.json") { exchange ->
            if (exchange.requestMethod != "POST") {
                StubHttp.respond(exchange, 405, """{"status":0,"errors":["method not allowed"]}""")
                return@createContext
            }
            val fields = StubHttp.readForm(exchange).associateBy { it.name }
            val errors = mutableListOf<String>()
            // Pushover answers 400 with status 0 and a list of errors for a bad request.
            if (fields["token"]?.text != appToken) errors += "application token is invalid"
            if (fields["user"]?.text != userKey) errors += "user identifier is not a valid user, group, or subscribed user key"
            // Priority is not checked here, whereas Pushover rejects priority 2 when retry and
            // expire are not sent.
            if (fields["message"]?.text.isNullOrEmpty()) errors += "message cannot be blank"
            if (errors.isNotEmpty()) {
                StubHttp.respond(exchange, 400, """{"status":0,"errors":[${errors.joinToString(",") { "\"$it\"" }}]}""")
                return@createContext
            }
            val attachment = fields["attachment"]
            messages += ReceivedMessage(
                token = fields.getValue("token").text,
                user = fields.getValue("user").text,
                title = fields["title"]?.text,
                message = fields.getValue("message").text,
                priority = fields["priority"]?.text,
                attachment = attachment?.bytes,
                attachmentContentType = attachment?.contentType
            )
            StubHttp.respond(exchange, 200, """{"status":1,"request":"${UUID.randomUUID()}"}""")
        }
    }

    fun start(): PushoverStubServer {
        server.start()
        return this
    }

    override fun close() {
        server.stop(0)
    }
}
