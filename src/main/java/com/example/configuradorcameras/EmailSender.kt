package com.example.configuradorcameras

import android.content.Context
import android.util.Log
import jakarta.mail.Authenticator
import jakarta.mail.Message
import jakarta.mail.PasswordAuthentication
import jakarta.mail.Session
import jakarta.mail.Transport
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import jakarta.activation.DataHandler
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the queued reports by SMTP. The server, sender and recipient come from app_prefs through
 * loadSettings; until they are set, every send fails with a message saying e-mail is not
 * configured.
 */
class EmailSender() {

    private data class SmtpSettings(
        val host: String,
        val port: Int,
        val from: String,
        val to: String,
        val user: String,
        val password: String
    )

    @Volatile
    private var settings: SmtpSettings? = null

    /**
     * Reads the SMTP settings again, so a change in app_prefs is used by the next send. The user
     * and password are optional; without a user the server is used without authentication.
     */
    fun loadSettings(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        settings = SmtpSettings(
            host = prefs.getString(KEY_HOST, null).orEmpty().trim(),
            port = prefs.getInt(KEY_PORT, DEFAULT_PORT),
            from = prefs.getString(KEY_FROM, null).orEmpty().trim(),
            to = prefs.getString(KEY_TO, null).orEmpty().trim(),
            user = prefs.getString(KEY_USER, null).orEmpty(),
            password = prefs.getString(KEY_PASSWORD, null).orEmpty()
        )
    }

    /**
     * The formatted text is the body, the JSON goes as configuracao.json and the image, when
     * there is one, as imagem.jpg.
     */
    suspend fun sendEmailWithAttachment(
        subject: String,
        jsonBody: String,
        formattedBody: String,
        imageBytes: ByteArray?
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Read once, so a loadSettings during a send cannot mix old and new values within one
        // message.
        val current = settings
        if (current == null || current.host.isEmpty() || current.from.isEmpty() || current.to.isEmpty()) {
            // Fails before any network work; blank fields count as unset.
            return@withContext Result.failure(
                IllegalStateException("E-mail não configurado: defina $KEY_HOST, $KEY_FROM e $KEY_TO nas configurações.")
            )
        }
        try {
            val props = Properties().apply {
                put("mail.smtp.host", current.host)
                put("mail.smtp.port", current.port.toString())
                // STARTTLS is used when the server offers it.
                put("mail.smtp.starttls.enable", "true")
                // The same 15 s limit applies to connecting, reading and writing, so an
                // unresponsive server ends as a failure instead of holding the IO thread.
                put("mail.smtp.connectiontimeout", TIMEOUT_MS.toString())
                put("mail.smtp.timeout", TIMEOUT_MS.toString())
                put("mail.smtp.writetimeout", TIMEOUT_MS.toString())
                // Authentication is requested only together with the Authenticator below; both
                // depend on a non-empty user.
                if (current.user.isNotEmpty()) put("mail.smtp.auth", "true")
            }
            val session = if (current.user.isNotEmpty()) {
                Session.getInstance(props, object : Authenticator() {
                    override fun getPasswordAuthentication() =
                        PasswordAuthentication(current.user, current.password)
                })
            } else {
                Session.getInstance(props)
            }

            val multipart = MimeMultipart()
            multipart.addBodyPart(MimeBodyPart().apply { setText(formattedBody, "UTF-8") })
            multipart.addBodyPart(MimeBodyPart().apply {
                dataHandler = DataHandler(ByteArrayDataSource(jsonBody.toByteArray(Charsets.UTF_8), "application/json"))
                fileName = "configuracao.json"
            })
            if (imageBytes != null) {
                multipart.addBodyPart(MimeBodyPart().apply {
                    dataHandler = DataHandler(ByteArrayDataSource(imageBytes, "image/jpeg"))
                    fileName = "imagem.jpg"
                })
            }

            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(current.from))
                // InternetAddress.parse accepts a comma-separated list, so smtp_to may name
                // several recipients.
                setRecipients(Message.RecipientType.TO, InternetAddress.parse(current.to))
                setSubject(subject, "UTF-8")
                setContent(multipart)
            }
            Transport.send(message)
            Log.d(TAG, "E-mail enviado: $subject")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao enviar e-mail: $subject", e)
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "EmailSender"
        private const val PREFS_NAME = "app_prefs"
        const val KEY_HOST = "smtp_host"
        const val KEY_PORT = "smtp_port"
        const val KEY_FROM = "smtp_from"
        const val KEY_TO = "smtp_to"
        const val KEY_USER = "smtp_user"
        const val KEY_PASSWORD = "smtp_password"

        // The SMTP submission port, used when smtp_port is not set.
        private const val DEFAULT_PORT = 587
        /**
         * Milliseconds, as JavaMail expects for these properties; 15_000 is 15 s.
         */
        private const val TIMEOUT_MS = 15_000
    }
}
