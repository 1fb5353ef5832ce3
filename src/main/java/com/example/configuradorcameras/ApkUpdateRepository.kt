package com.example.configuradorcameras

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Checks the update server for a newer APK, downloads it into the cache folder (which the app's
 * FileProvider shares) and builds the installer intent. The manifest address comes from
 * app_prefs; without it the check fails with a message saying so.
 */
class ApkUpdateRepository(private val context: Context) {

    /**
     * The manifest address is read again on every check, so a new value in app_prefs applies to
     * the next check without recreating the repository.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Ids start at 1 and only grow within this instance. They only tell handles apart, because
     * nothing is queued anywhere.
     */
    private val nextDownloadId = AtomicLong(1)
    /**
     * The 60 s read timeout applies to each read, not to the whole transfer, so a slow but steady
     * APK download is not cut off.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * An update is available when the manifest's versionCode is above the installed one. Any
     * failure is thrown to the caller.
     */
    suspend fun checkForUpdate(): ApkUpdateCheckResult = withContext(Dispatchers.IO) {
        // A missing value and a value of only spaces both end up empty and fail with the message
        // below.
        val manifestUrl = prefs.getString(KEY_MANIFEST_URL, null).orEmpty().trim()
        if (manifestUrl.isEmpty()) {
            throw IllegalStateException("Servidor de atualização não configurado ($KEY_MANIFEST_URL).")
        }
        // OkHttp rejects a malformed address or a scheme other than http or https with
        // IllegalArgumentException, which reaches the caller like any other failure.
        val request = Request.Builder().url(manifestUrl).get().build()
        val manifest = client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Servidor de atualização respondeu ${response.code}.")
            }
            // Gson returns null for an empty body, which then fails as an empty manifest.
            val parsed = gson.fromJson(response.body?.string().orEmpty(), ApkUpdateManifest::class.java)
                ?: throw IOException("Manifesto de atualização vazio.")
            // Gson leaves missing fields null even where Kotlin declares them non-null.
            @Suppress("SENSELESS_COMPARISON")
            if (parsed.versionName == null || parsed.apkUrl == null || parsed.apkUrl.isBlank()) {
                throw IOException("Manifesto de atualização incompleto.")
            }
            // A relative APK address is resolved against the manifest's address.
            val apkUrl = manifestUrl.toHttpUrl().resolve(parsed.apkUrl)?.toString()
                ?: throw IOException("Endereço do APK inválido: ${parsed.apkUrl}")
            parsed.copy(apkUrl = apkUrl)
        }
        // The long version code is used so the comparison matches the Long versionCode of the
        // manifest.
        val installedVersionCode = PackageInfoCompat.getLongVersionCode(
            context.packageManager.getPackageInfo(context.packageName, 0)
        )
        Log.d(TAG, "Versão instalada $installedVersionCode, servidor ${manifest.versionCode} (${manifest.versionName})")
        // Equal codes count as up to date. So does a lower code on the server, so a downgrade is
        // never offered.
        ApkUpdateCheckResult(
            isUpdateAvailable = manifest.versionCode > installedVersionCode,
            manifest = manifest
        )
    }

    /**
     * Only prepares the download; awaitDownload runs it.
     */
    fun enqueueDownload(manifest: ApkUpdateManifest): ApkDownloadHandle {
        // The folder is created only when the download runs, in awaitDownload.
        val folder = File(context.cacheDir, "updates")
        // For example, "1.2 beta/3" becomes "1.2_beta_3", so the version name cannot add path
        // separators. The same version name always maps to the same file.
        val safeVersion = manifest.versionName.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return ApkDownloadHandle(
            id = nextDownloadId.getAndIncrement(),
            url = manifest.apkUrl,
            destination = File(folder, "configuradorcameras-$safeVersion.apk")
        )
    }

    /**
     * Writes into a .part file and renames it when complete, so a broken download never leaves
     * a file that looks finished. Progress is reported each time the percentage changes, or for
     * every block while the size is unknown.
     */
    suspend fun awaitDownload(handle: ApkDownloadHandle, onProgress: (ApkDownloadProgress) -> Unit): File =
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(handle.url).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("Download da atualização falhou (${response.code}).")
                }
                val body = response.body ?: throw IOException("Download da atualização sem conteúdo.")
                // OkHttp gives -1 when the server sends no length. Every check below uses
                // totalBytes > 0, so an announced length of 0 is also treated as unknown.
                val totalBytes = body.contentLength()
                // The result of mkdirs is ignored. If the folder cannot be made, the failure shows
                // up when the .part file is opened.
                handle.destination.parentFile?.mkdirs()
                // outputStream truncates the file, so a leftover .part from an earlier attempt is
                // overwritten rather than appended to.
                val partial = File(handle.destination.path + ".part")
                var downloaded = 0L
                // -1 is never a real percentage, so the first block always reports, even while the
                // percentage is still 0.
                var lastPercent: Int? = -1
                // This first report goes out before any byte arrives, so the screen can switch to
                // the progress bar straight away.
                onProgress(ApkDownloadProgress(if (totalBytes > 0) 0 else null, 0L, totalBytes))
                body.byteStream().use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            // Cancellation is checked before each read. The use blocks close both
                            // streams when it throws.
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // For example, 3,500,000 of 7,000,000 bytes gives 50. The product is
                            // computed in Long, so it does not overflow at APK sizes.
                            val percent = if (totalBytes > 0) ((downloaded * 100) / totalBytes).toInt() else null
                            // With a known size this reports at most 101 times.
                            if (percent == null || percent != lastPercent) {
                                lastPercent = percent
                                onProgress(ApkDownloadProgress(percent, downloaded, totalBytes))
                            }
                        }
                    }
                }
                // A short body can only be detected when the length is known. With an unknown
                // size, whatever arrived is accepted.
                if (totalBytes > 0 && downloaded != totalBytes) {
                    partial.delete()
                    throw IOException("Download incompleto: $downloaded de $totalBytes bytes.")
                }
                // An earlier file of the same version is removed first, because File.renameTo is
                // not guaranteed to replace an existing file.
                handle.destination.delete()
                // On failure neither a finished file nor the partial one is left behind.
                if (!partial.renameTo(handle.destination)) {
                    partial.delete()
                    throw IOException("Não foi possível salvar ${handle.destination.name}.")
                }
                handle.destination
            }
        }

    /**
     * The file is shared through the app's FileProvider, whose paths cover the cache folder the
     * download is written to.
     */
    fun buildInstallIntent(file: File): Intent {
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured paths.
        val uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
        return Intent(Intent.ACTION_VIEW).apply {
            // The APK MIME type is what lets the package installer claim this intent.
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI. NEW_TASK is needed when the
            // context is not an Activity.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    companion object {
        private const val TAG = "ApkUpdateRepository"
        private const val PREFS_NAME = "app_prefs"
        /**
         * This constant is public so other code can write the manifest address under the same key.
         */
        const val KEY_MANIFEST_URL = "update_manifest_url"
        private const val FILE_PROVIDER_AUTHORITY = "com.example.configuradorcameras.fileprovider"
    }
}
