// Stand-in for the mail server the app sends its reports to: an SMTP server (subethasmtp) on
// loopback that accepts every message and keeps it, parsed into subject, text and attachments.
package com.example.configuradorcameras.stubs

import jakarta.mail.Multipart
import jakarta.mail.Part
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.io.ByteArrayInputStream
import java.io.Closeable
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import org.subethamail.smtp.server.SMTPServer

class SmtpStubServer : Closeable {

    class ReceivedMail(
        val from: String,
        val to: String,
        val subject: String?,
        val text: String,
        val attachments: Map<String, ByteArray>
    )

    val mails = CopyOnWriteArrayList<ReceivedMail>()

    private val server: SMTPServer = SMTPServer.port(0)
        .bindAddress(java.net.InetAddress.getLoopbackAddress())
        .hostName("localhost")
        .messageHandler { _, from, to, data -> mails += parse(from, to, data) }
        .build()

    /** The port to give the app as smtp_port; the host is 127.0.0.1. */
    val port: Int get() = server.portAllocated

    fun start(): SmtpStubServer {
        server.start()
        return this
    }

    override fun close() {
        server.stop()
    }

    private fun parse(from: String, to: String, data: ByteArray): ReceivedMail {
        val message = MimeMessage(Session.getInstance(Properties()), ByteArrayInputStream(data))
        val text = StringBuilder()
        val attachments = linkedMapOf<String, ByteArray>()
        collect(message, text, attachments)
        return ReceivedMail(from, to, message.subject, text.toString(), attachments)
    }

    private fun collect(part: Part, text: StringBuilder, attachments: MutableMap<String, ByteArray>) {
        val content = part.content
        when {
            content is Multipart -> for (i in 0 until content.count) collect(content.getBodyPart(i), text, attachments)
            part.fileName != null -> attachments[part.fileName] = part.inputStream.use { it.readBytes() }
            content is String -> text.append(content)
        }
    }
}
