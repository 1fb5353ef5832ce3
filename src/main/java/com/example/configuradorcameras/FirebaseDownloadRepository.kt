/*
 * Downloads survey data from Firestore and maps loosely typed documents into the app's models:
 * researchers, their grouping access grants, projects ("pesquisas"), installation points with
 * their movements, and raw installation events. Each public suspend method returns a Result, and
 * turns a missing Firestore instance or a thrown exception into a logged failure. The private
 * helpers accept fields stored as numbers, timestamps or strings, and fall back from Portuguese to
 * English field names. Several ordered queries are retried without ordering when Firestore reports
 * a missing index. Point status comes from summarizing each point's "eventos" subcollection, and
 * that summary is then passed into the point mapping.
 */
package com.example.configuradorcameras

import android.util.Log
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.PointMovement
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.ProjectWithPoints
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.ResearcherGroupingAccess
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.firestore.Query
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.tasks.await

class FirebaseDownloadRepository {

    /**
     * Resolved once per repository instance. When it is null, every public fetch returns the
     * result of firebaseUnavailableResult and makes no network call.
     */
    private val firestore = FirebaseConfig.getFirestoreOrNull()

    /**
     * Generic in T so each fetch can return it early with its own result type. It logs a warning
     * and wraps the message in an IllegalStateException.
     */
    private fun <T> firebaseUnavailableResult(operation: String): Result<T> {
        val message = "Firebase indisponível para $operation. Verifique o google-services.json."
        Log.w(TAG, message)
        return Result.failure(IllegalStateException(message))
    }

    /**
     * True only for a FirebaseFirestoreException with code FAILED_PRECONDITION whose message
     * mentions "requires an index". Any other failed precondition or error returns false, so
     * callers rethrow it instead of retrying the query without ordering.
     */
    private fun isMissingIndexError(error: Throwable): Boolean {
        val firestoreError = error as? FirebaseFirestoreException
        val message = error.message.orEmpty()
        return firestoreError?.code == FirebaseFirestoreException.Code.FAILED_PRECONDITION &&
            message.contains("requires an index", ignoreCase = true)
    }

    /**
     * Tries three stored forms in turn: a Long taken as epoch millis, then a Timestamp converted
     * to millis, then a date string passed to parseIsoDateToMillis. Each typed getter is wrapped
     * in runCatching because it throws when the stored type differs. Returns null when the field
     * is absent or cannot be parsed.
     */
    private fun getMillis(doc: DocumentSnapshot, fieldName: String): Long? {
        runCatching { doc.getLong(fieldName) }.getOrNull()?.let { return it }
        runCatching { doc.getTimestamp(fieldName) }.getOrNull()?.toDate()?.time?.let { return it }
        return parseIsoDateToMillis(runCatching { doc.getString(fieldName) }.getOrNull())
    }

    /**
     * Returns null for a missing, non-string or whitespace-only value, so callers can chain ?:
     * fallbacks across alternative field names.
     */
    private fun getTrimmedString(doc: DocumentSnapshot, fieldName: String): String? {
        return runCatching { doc.getString(fieldName) }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Accepts ids stored as text or as numbers, and text wins. A stored Long 42 becomes "42", and
     * a stored Double 3.0 becomes "3.0".
     */
    private fun getStringOrNumber(doc: DocumentSnapshot, fieldName: String): String? {
        getTrimmedString(doc, fieldName)?.let { return it }
        runCatching { doc.getLong(fieldName) }.getOrNull()?.let { return it.toString() }
        runCatching { doc.getDouble(fieldName) }.getOrNull()?.let { return it.toString() }
        return null
    }

    /**
     * Uses SimpleDateFormat in the device's default time zone. parse(String) stops at the end of
     * the pattern and ignores any trailing text, so the patterns run from longest to shortest.
     * Otherwise "yyyy-MM-dd" would accept a full date-time string and drop its time of day. A zone
     * suffix after the seconds is ignored in the same way.
     */
    private fun parseIsoDateToMillis(raw: String?): Long? {
        val value = raw?.takeIf { it.isNotBlank() } ?: return null
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd"
        )
        // The non-local return exits on the first pattern that parses. A ParseException is
        // swallowed by runCatching, and the next pattern is tried.
        patterns.forEach { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.getDefault()).parse(value)?.time
            }.getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * pointsCount comes from the caller because points live in a subcollection that this mapper
     * does not read. A blank or missing "nome" falls back to the document id.
     */
    private fun mapProject(doc: DocumentSnapshot, pointsCount: Int): Project {
        // One clock reading serves as syncedAt and as the last fallback for both timestamps.
        val now = System.currentTimeMillis()
        // A missing or blank status becomes "coleta".
        val status = doc.getString("status")?.trim()?.takeIf { it.isNotEmpty() } ?: "coleta"
        // createdAt falls back in this order: created_at, then the parsed data_inicio, then
        // updatedAt. A document with none of these dates therefore gets createdAt, updatedAt and
        // syncedAt all equal to now.
        val updatedAt = getMillis(doc, "updated_at") ?: now
        return Project(
            id = doc.id,
            name = doc.getString("nome")?.trim()?.takeIf { it.isNotEmpty() } ?: doc.id,
            description = doc.getString("observacoes"),
            client = doc.getString("coordenador"),
            startDate = doc.getString("data_inicio"),
            endDate = doc.getString("data_fim"),
            status = status,
            pointsCount = pointsCount,
            createdAt = getMillis(doc, "created_at")
                ?: parseIsoDateToMillis(doc.getString("data_inicio"))
                ?: updatedAt,
            updatedAt = updatedAt,
            syncedAt = now
        )
    }

    /**
     * Returns null when latitude or longitude is missing or not numeric, so the callers'
     * mapNotNull drops that point. eventSummary is null when the point has no events or its events
     * could not be read.
     */
    private fun mapPoint(
        projectId: String,
        doc: DocumentSnapshot,
        eventSummary: PointEventSummary?
    ): InstallationPoint? {
        // The code falls back to the document id, and the name falls back to "Ponto " plus that
        // code.
        val code = doc.getString("codigo")?.trim()?.takeIf { it.isNotEmpty() } ?: doc.id
        val name = doc.getString("nome")?.trim()?.takeIf { it.isNotEmpty() } ?: "Ponto $code"
        val latitude = runCatching { doc.getDouble("latitude") }.getOrNull() ?: return null
        val longitude = runCatching { doc.getDouble("longitude") }.getOrNull() ?: return null
        val now = System.currentTimeMillis()

        // The newest event time takes precedence over the point document's own updated_at.
        val updatedAt = eventSummary?.updatedAt ?: getMillis(doc, "updated_at") ?: now
        // The id is tried as a numeric field rendered as text, then as a non-blank string, then
        // built as projectId_code. For example, project "p1" with code "A3" gives "p1_A3".
        val pointId = runCatching { doc.getLong("id") }.getOrNull()?.toString()
            ?: doc.getString("id")?.trim()?.takeIf { it.isNotEmpty() }
            ?: "${projectId}_$code"

        // Arguments are positional, so their order must follow the InstallationPoint constructor.
        // Without events the status is "pending" and the event-derived slots are null. The same
        // updatedAt value fills two consecutive slots.
        return InstallationPoint(
            pointId,
            projectId,
            code,
            name,
            null,
            latitude,
            longitude,
            doc.getString("endereco"),
            getStringOrNumber(doc, "agrupamento_id"),
            "CCV",
            eventSummary?.status ?: "pending",
            eventSummary?.cameraCode,
            null,
            eventSummary?.installationDate,
            eventSummary?.installedBy,
            eventSummary?.notes,
            parsePointMovements(doc),
            updatedAt,
            updatedAt,
            now
        )
    }

    /**
     * Indices 0 to 25 map to "A" through "Z". Beyond that it switches to a numbered form, so index
     * 26 gives "M27".
     */
    private fun defaultMovementCode(index: Int): String {
        val alphabet = ('A'..'Z').toList()
        return if (index in alphabet.indices) alphabet[index].toString() else "M${index + 1}"
    }

    /**
     * Accepts an array, where each element is converted to a string, or a string delimited by
     * commas, semicolons or pipes. For example, "A; B|C" gives [A, B, C]. Blank entries are
     * dropped, which shifts later codes to lower positions, and codes are paired with movements by
     * position.
     */
    private fun parseMovementCodes(raw: Any?): List<String> {
        return when (raw) {
            is List<*> -> raw.mapNotNull { value ->
                value?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            }
            is String -> raw
                .split(",", ";", "|")
                .mapNotNull { part -> part.trim().takeIf { it.isNotEmpty() } }
            else -> emptyList()
        }
    }

    /**
     * Used for the allowed point ids and codes. A string "12, 15" gives ["12", "15"]. Numbers
     * inside an array go through toString, so a stored 12 becomes "12" and a stored 12.0 becomes
     * "12.0".
     */
    private fun parseStringList(raw: Any?): List<String> {
        return when (raw) {
            is List<*> -> raw.mapNotNull { value ->
                value?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            }
            is String -> raw
                .split(",", ";", "|")
                .mapNotNull { value -> value.trim().takeIf { it.isNotEmpty() } }
            else -> emptyList()
        }
    }

    /**
     * Splits an access document id at the first underscore into a research id and a grouping id.
     * "123_45" gives ("123", "45"), and "123_45_6" gives ("123", "45_6").
     */
    private fun parseAccessDocId(docId: String): Pair<String?, String?> {
        val trimmed = docId.trim()
        if (trimmed.isBlank()) return null to null
        val separatorIndex = trimmed.indexOf('_')
        // With no underscore, or an underscore as the first or last character, the whole trimmed
        // id is returned as the research id with no grouping id.
        if (separatorIndex <= 0 || separatorIndex >= trimmed.length - 1) {
            return trimmed to null
        }
        val researchId = trimmed.substring(0, separatorIndex).trim().takeIf { it.isNotEmpty() }
        val groupingId = trimmed.substring(separatorIndex + 1).trim().takeIf { it.isNotEmpty() }
        return researchId to groupingId
    }

    /**
     * Lowercases the text and removes all whitespace, so "Maria  Silva" and "mariasilva" compare
     * equal.
     */
    private fun normalizeComparable(raw: String?): String {
        return raw?.trim()
            ?.lowercase(Locale.getDefault())
            ?.replace(Regex("\\s+"), "")
            .orEmpty()
    }

    /**
     * Keeps only digits and then strips leading zeros. "ID-00123" gives "123", and "000" gives an
     * empty string, which callers treat as no match.
     */
    private fun normalizeDigits(raw: String?): String {
        return raw.orEmpty().filter { it.isDigit() }.trimStart('0')
    }

    /**
     * The last-resort filter for access documents read without a query. Each candidate field
     * matches in one of two ways. Either it equals an alias once case and all whitespace are
     * removed, or, for an id field, its digits equal an alias's digits once leading zeros are
     * dropped. An alias with no usable text or digits can never match.
     */
    private fun accessDocumentMatchesResearcher(
        doc: DocumentSnapshot,
        researcherIdentifiers: Set<String>
    ): Boolean {
        // An empty alias set short-circuits, so the full-scan fallback can never accept a document
        // without some alias.
        if (researcherIdentifiers.isEmpty()) return false

        val normalized = researcherIdentifiers
            .map(::normalizeComparable)
            .filter { it.isNotEmpty() }
            .toSet()
        val digits = researcherIdentifiers
            .map(::normalizeDigits)
            .filter { it.isNotEmpty() }
            .toSet()

        if (normalized.isEmpty() && digits.isEmpty()) return false

        // The id-like fields come first in the combined list. Later, an index below
        // idCandidates.size marks a candidate as an id, and only those are compared by digits.
        val idCandidates = listOfNotNull(
            getStringOrNumber(doc, "pesquisador_firebase_uid"),
            getStringOrNumber(doc, "pesquisador_id"),
            getStringOrNumber(doc, "researcher_id"),
            getStringOrNumber(doc, "id_local")
        )
        // Email and name are compared only in their normalized text form, never by digits.
        val candidates = idCandidates + listOfNotNull(
            getTrimmedString(doc, "pesquisador_email"),
            getTrimmedString(doc, "pesquisador_nome")
        )

        if (candidates.isEmpty()) return false

        candidates.forEachIndexed { index, candidate ->
            val candidateNormalized = normalizeComparable(candidate)
            if (candidateNormalized.isNotEmpty() && normalized.contains(candidateNormalized)) {
                return true
            }
            // Digit matching lets a stored "007" match the alias "7". Because a name or email is
            // never reduced to digits, a name that contains a number cannot match an id this way.
            val candidateDigits = if (index < idCandidates.size) normalizeDigits(candidate) else ""
            if (candidateDigits.isNotEmpty() && digits.contains(candidateDigits)) {
                return true
            }
        }

        return false
    }

    /**
     * Returns null when neither the fields nor the document id provide both a project id and a
     * grouping id. The researcherId argument is written into every result, whatever researcher
     * field the document holds.
     */
    private fun mapResearcherGroupingAccess(
        doc: DocumentSnapshot,
        researcherId: String,
        now: Long
    ): ResearcherGroupingAccess? {
        val docId = doc.id
        val parsedByDocId = parseAccessDocId(docId)

        // Field names are tried from the most specific to the least specific. The part of the
        // document id before the underscore is the last resort.
        val projectId = getStringOrNumber(doc, "pesquisa_id")
            ?: getStringOrNumber(doc, "pesquisa_codigo")
            ?: getStringOrNumber(doc, "projeto_id")
            ?: getStringOrNumber(doc, "project_id")
            ?: parsedByDocId.first
            ?: return null

        val groupingId = getStringOrNumber(doc, "agrupamento_id")
            ?: getStringOrNumber(doc, "grouping_id")
            ?: parsedByDocId.second
            ?: return null

        // When the flags are absent, a grant is active and viewable. Tabulate and edit permissions
        // default to false just below.
        val isActive = doc.getBoolean("ativo") ?: doc.getBoolean("active") ?: true
        val canView = doc.getBoolean("pode_visualizar") ?: doc.getBoolean("can_view") ?: true

        // The English field is read only when the Portuguese one is absent, not when it is present
        // but empty.
        val allowedPointIds = parseStringList(
            doc.get("pontos_permitidos_ids") ?: doc.get("allowed_point_ids")
        )
        val allowedPointCodes = parseStringList(
            doc.get("pontos_permitidos_codigos") ?: doc.get("allowed_point_codes")
        )

        // totalAllowedPoints prefers a stored count and otherwise takes the longer list. For
        // example, 3 codes and 5 ids give 5. updatedAt also accepts the camelCase field name.
        return ResearcherGroupingAccess(
            id = doc.id,
            researcherId = researcherId,
            projectId = projectId,
            projectName = getTrimmedString(doc, "pesquisa_nome")
                ?: getTrimmedString(doc, "projeto_nome")
                ?: getTrimmedString(doc, "project_name"),
            groupingId = groupingId,
            groupingName = getTrimmedString(doc, "agrupamento_nome")
                ?: getTrimmedString(doc, "grouping_name"),
            groupingType = getTrimmedString(doc, "agrupamento_tipo")
                ?: getTrimmedString(doc, "grouping_type"),
            canView = canView,
            canTabulate = doc.getBoolean("pode_tabular") ?: doc.getBoolean("can_tabulate") ?: false,
            canEdit = doc.getBoolean("pode_editar") ?: doc.getBoolean("can_edit") ?: false,
            role = getTrimmedString(doc, "funcao") ?: getTrimmedString(doc, "role"),
            allowedPointIds = allowedPointIds,
            allowedPointCodes = allowedPointCodes,
            totalAllowedPoints = (
                doc.getLong("total_pontos_permitidos")
                    ?: doc.getLong("total_allowed_points")
                    ?: maxOf(allowedPointCodes.size, allowedPointIds.size).toLong()
                ).toInt(),
            active = isActive,
            updatedAt = getMillis(doc, "updated_at") ?: getMillis(doc, "updatedAt") ?: now,
            syncedAt = now
        )
    }

    /**
     * Accepts a GeoPoint, a list whose first two elements are numbers, a map with named keys, or a
     * "lat,lng" string. For example, "-23.5; -46.6" gives (-23.5, -46.6). Anything else, or a
     * malformed value, gives null.
     */
    private fun parseLatLngPair(raw: Any?): Pair<Double, Double>? {
        when (raw) {
            is GeoPoint -> return raw.latitude to raw.longitude
            is List<*> -> {
                // Elements after the second are ignored. A list shorter than two elements, or one
                // with non-numeric entries, is rejected.
                if (raw.size < 2) return null
                val lat = (raw.getOrNull(0) as? Number)?.toDouble() ?: return null
                val lng = (raw.getOrNull(1) as? Number)?.toDouble() ?: return null
                return lat to lng
            }
            is Map<*, *> -> {
                // The keys are tried in a fixed order. y is read as latitude and x as longitude,
                // and "lon" is also accepted as longitude.
                val lat = (raw["latitude"] as? Number)?.toDouble()
                    ?: (raw["lat"] as? Number)?.toDouble()
                    ?: (raw["y"] as? Number)?.toDouble()
                val lng = (raw["longitude"] as? Number)?.toDouble()
                    ?: (raw["lng"] as? Number)?.toDouble()
                    ?: (raw["lon"] as? Number)?.toDouble()
                    ?: (raw["x"] as? Number)?.toDouble()
                return if (lat != null && lng != null) lat to lng else null
            }
            is String -> {
                // Extra parts after the second are ignored, as in the list case.
                val parts = raw.split(",", ";", "|").map { it.trim() }
                if (parts.size < 2) return null
                val lat = parts[0].toDoubleOrNull() ?: return null
                val lng = parts[1].toDoubleOrNull() ?: return null
                return lat to lng
            }
            else -> return null
        }
    }

    /**
     * Reads "movimentos" as either a list or a map. Codes come from "movimentos_codigos" by
     * position, or from defaultMovementCode when no code exists at that position.
     */
    private fun parsePointMovements(doc: DocumentSnapshot): List<PointMovement> {
        val rawMovements = doc.get("movimentos")
        val codesFromDoc = parseMovementCodes(doc.get("movimentos_codigos"))
        val movements = mutableListOf<PointMovement>()

        when (rawMovements) {
            is List<*> -> {
                // An entry whose coordinates cannot be parsed is skipped, but its index still
                // counts. For example, if element 1 of three is bad, the movements produced are
                // coded "A" and "C".
                rawMovements.forEachIndexed { index, value ->
                    val coords = parseLatLngPair(value) ?: return@forEachIndexed
                    val code = codesFromDoc.getOrNull(index) ?: defaultMovementCode(index)
                    movements.add(
                        PointMovement(
                            code = code,
                            latitude = coords.first,
                            longitude = coords.second
                        )
                    )
                }
            }
            is Map<*, *> -> {
                // The position index follows the iteration order of the map that Firestore
                // returns.
                rawMovements.entries.forEachIndexed { index, entry ->
                    val coords = parseLatLngPair(entry.value) ?: return@forEachIndexed
                    val fallbackCode = codesFromDoc.getOrNull(index) ?: defaultMovementCode(index)
                    // A non-blank map key wins over both the positional code and the default
                    // letter.
                    val code = entry.key?.toString()?.trim()?.takeIf { it.isNotEmpty() } ?: fallbackCode
                    movements.add(
                        PointMovement(
                            code = code,
                            latitude = coords.first,
                            longitude = coords.second
                        )
                    )
                }
            }
            else -> Unit
        }

        return movements
    }

    /**
     * Reads the installation and removal dates only as strings. The camera code falls back to the
     * event document's id.
     */
    private fun parsePointEvent(doc: DocumentSnapshot): PointEventState {
        val cameraCode = doc.getString("numero_camera")?.trim()?.takeIf { it.isNotEmpty() }
            ?: doc.id
        val installationDate = parseIsoDateToMillis(doc.getString("data_instalacao"))
        val retiradaAt = parseIsoDateToMillis(doc.getString("data_retirada"))
        // updatedAt is never null. It falls back from updated_at to the removal date, then the
        // installation date, then now.
        val updatedAt = getMillis(doc, "updated_at")
            ?: retiradaAt
            ?: installationDate
            ?: System.currentTimeMillis()

        return PointEventState(
            cameraCode = cameraCode,
            installationAt = installationDate,
            retiradaAt = retiradaAt,
            responsavelInstalacao = doc.getString("responsavel_instalacao"),
            observacoesInstalacao = doc.getString("observacoes_instalacao"),
            observacoesRetirada = doc.getString("observacoes_retirada"),
            updatedAt = updatedAt
        )
    }

    /**
     * Returns null for an empty list, which mapPoint treats as having no events. An event with an
     * installation date and no removal date counts as an active installation.
     */
    private fun summarizePointEvents(events: List<DocumentSnapshot>): PointEventSummary? {
        if (events.isEmpty()) return null

        val states = events.map(::parsePointEvent)
        // If several installations are active, the one with the latest installation date wins.
        val activeInstallation = states
            .filter { it.installationAt != null && it.retiradaAt == null }
            .maxByOrNull { it.installationAt ?: it.updatedAt }

        // An active installation marks the point "completed" and supplies the camera, date,
        // installer and installation notes.
        if (activeInstallation != null) {
            return PointEventSummary(
                status = "completed",
                cameraCode = activeInstallation.cameraCode,
                installationDate = activeInstallation.installationAt,
                installedBy = activeInstallation.responsavelInstalacao,
                notes = activeInstallation.observacoesInstalacao,
                updatedAt = activeInstallation.updatedAt
            )
        }

        // With no active installation, the most recently updated event decides. If it has a
        // removal date, its camera, installation date and installer are cleared, and its removal
        // notes take precedence over its installation notes.
        val latest = states.maxByOrNull { it.updatedAt } ?: return null
        return PointEventSummary(
            status = if (latest.installationAt != null && latest.retiradaAt == null) "completed" else "pending",
            cameraCode = if (latest.retiradaAt != null) null else latest.cameraCode,
            installationDate = if (latest.retiradaAt != null) null else latest.installationAt,
            installedBy = if (latest.retiradaAt != null) null else latest.responsavelInstalacao,
            notes = latest.observacoesRetirada ?: latest.observacoesInstalacao,
            updatedAt = latest.updatedAt
        )
    }

    /**
     * Works on the raw data map rather than a snapshot, so updated_at counts only when it is
     * stored as a Timestamp. The removal date is checked before the installation date, so a closed
     * event is dated by its removal. A numeric "timestamp" is used only after both dates fail, and
     * the current time after that.
     */
    private fun extractEventTimestampMillis(data: Map<String, Any>): Long {
        (data["updated_at"] as? Timestamp)?.toDate()?.time?.let { return it }
        parseIsoDateToMillis(data["data_retirada"] as? String)?.let { return it }
        parseIsoDateToMillis(data["data_instalacao"] as? String)?.let { return it }
        return (data["timestamp"] as? Number)?.toLong() ?: System.currentTimeMillis()
    }

    /**
     * Carries the event-derived values that mapPoint prefers over the point document's own fields.
     */
    private data class PointEventSummary(
        val status: String,
        val cameraCode: String?,
        val installationDate: Long?,
        val installedBy: String?,
        val notes: String?,
        val updatedAt: Long?
    )

    /**
     * Baixa os pesquisadores da coleção "pesquisadores", priorizando os ativos.
     */
    suspend fun fetchResearchers(): Result<List<Researcher>> {
        /**
         * Tries active researchers first and falls back to all researchers. Either way, the mapped
         * list is re-sorted by lowercase name.
         */
        val firestoreInstance = firestore ?: return firebaseUnavailableResult("fetchResearchers")
        return try {
            val pesquisadoresRef = firestoreInstance.collection("pesquisadores")

            // Combining the equality filter with orderBy needs a composite index. A missing index
            // yields null here so that the fallback runs, and any other error propagates to the
            // outer catch.
            val activeSnapshot = try {
                pesquisadoresRef
                    .whereEqualTo("ativo", true)
                    .orderBy("nome", Query.Direction.ASCENDING)
                    .get()
                    .await()
            } catch (error: Throwable) {
                if (isMissingIndexError(error)) {
                    Log.w(
                        TAG,
                        "Indice ausente em fetchResearchers ativo+nome; aplicando fallback.",
                        error
                    )
                    null
                } else {
                    throw error
                }
            }

            // The fallback runs when the active query had no index or returned no documents. It
            // then reads every researcher, inactive ones included, ordered by name. If that index
            // is also missing, it reads them unordered.
            val fallbackSnapshot = if (activeSnapshot == null || activeSnapshot.isEmpty) {
                try {
                    pesquisadoresRef
                        .orderBy("nome", Query.Direction.ASCENDING)
                        .get()
                        .await()
                } catch (error: Throwable) {
                    if (isMissingIndexError(error)) {
                        Log.w(
                            TAG,
                            "Indice ausente em fetchResearchers por nome; aplicando fallback sem ordenacao.",
                            error
                        )
                        pesquisadoresRef.get().await()
                    } else {
                        throw error
                    }
                }
            } else {
                activeSnapshot
            }

            // Documents with a blank id, or with neither "nome" nor "name", are dropped.
            val researchers = fallbackSnapshot.documents.mapNotNull { doc ->
                val researcherId = doc.id.trim()
                if (researcherId.isBlank()) return@mapNotNull null

                val nome = getTrimmedString(doc, "nome")
                    ?: getTrimmedString(doc, "name")
                    ?: ""
                if (nome.isBlank()) return@mapNotNull null

                val now = System.currentTimeMillis()
                val email = getTrimmedString(doc, "email")
                val phone = getTrimmedString(doc, "phone")
                    ?: getTrimmedString(doc, "telefone")
                // A researcher with no active flag is treated as active.
                val active = doc.getBoolean("ativo")
                    ?: doc.getBoolean("active")
                    ?: true
                val createdAt = getMillis(doc, "created_at")
                    ?: getMillis(doc, "createdAt")
                    ?: now
                val updatedAt = getMillis(doc, "updated_at")
                    ?: getMillis(doc, "updatedAt")
                    ?: now

                Researcher(
                    id = researcherId,
                    name = nome,
                    email = email,
                    phone = phone,
                    active = active,
                    createdAt = createdAt,
                    updatedAt = updatedAt
                )
            }.sortedBy { it.name.lowercase() }

            // This tag string has the same value as TAG.
            Log.d("FirebaseDownloadRepo", "Pesquisadores baixados de pesquisadores: ${researchers.size}")
            Result.success(researchers)
        } catch (e: Exception) {
            Log.e("FirebaseDownloadRepo", "Erro ao buscar pesquisadores", e)
            Result.failure(e)
        }
    }

    /**
     * Merges access grants from three sources: the researcher's own subcollection, per-alias
     * queries on the global collection and, only when both found nothing, a filtered full scan. A
     * failing query is logged and skipped, so partial results still return as success.
     */
    suspend fun fetchResearcherGroupingAccesses(
        researcherId: String
    ): Result<List<ResearcherGroupingAccess>> {
        val firestoreInstance = firestore ?: return firebaseUnavailableResult("fetchResearcherGroupingAccesses")
        return try {
            // A blank id returns an empty success without any Firestore reads.
            if (researcherId.isBlank()) {
                return Result.success(emptyList())
            }
            val now = System.currentTimeMillis()
            // Keyed by document path, so a document found by several queries is mapped only once.
            // A later find replaces the stored snapshot but keeps the first-found position.
            val mergedDocsByPath = linkedMapOf<String, DocumentSnapshot>()

            // Starts with the given id. The linked set ignores duplicate aliases, for example a
            // firebase_uid equal to that id, so repeated queries are avoided.
            val researcherIdAliases = linkedSetOf(researcherId)
            // If this read fails or the document does not exist, the given id is the only alias.
            val researcherDoc = runCatching {
                firestoreInstance
                    .collection("pesquisadores")
                    .document(researcherId)
                    .get()
                    .await()
            }.getOrNull()

            if (researcherDoc != null && researcherDoc.exists()) {
                researcherIdAliases.addAll(
                    listOfNotNull(
                        getStringOrNumber(researcherDoc, "id_local"),
                        getStringOrNumber(researcherDoc, "firebase_uid"),
                        getTrimmedString(researcherDoc, "email"),
                        getTrimmedString(researcherDoc, "nome")
                    )
                )
            }

            runCatching {
                firestoreInstance
                    .collection("pesquisadores")
                    .document(researcherId)
                    .collection("acessos_agrupamento")
                    .get()
                    .await()
                    .documents
            }.onSuccess { subcollectionDocs ->
                subcollectionDocs.forEach { doc ->
                    mergedDocsByPath[doc.reference.path] = doc
                }
            }.onFailure { error ->
                Log.w(
                    TAG,
                    "Falha ao buscar acessos_agrupamento por subcolecao para pesquisador=$researcherId",
                    error
                )
            }

            val globalCollection = firestoreInstance.collection("acessos_agrupamento")
            // Each alias is queried against four string fields, plus a numeric one when it parses
            // as a Long. With up to five aliases, that is at most 25 queries, run one after
            // another.
            researcherIdAliases.forEach { alias ->
                runCatching {
                    globalCollection
                        .whereEqualTo("pesquisador_firebase_uid", alias)
                        .get()
                        .await()
                        .documents
                }.onSuccess { docs ->
                    docs.forEach { doc -> mergedDocsByPath[doc.reference.path] = doc }
                }.onFailure { error ->
                    Log.w(
                        TAG,
                        "Falha ao buscar acessos globais por pesquisador_firebase_uid=$alias",
                        error
                    )
                }

                runCatching {
                    globalCollection
                        .whereEqualTo("pesquisador_id", alias)
                        .get()
                        .await()
                        .documents
                }.onSuccess { docs ->
                    docs.forEach { doc -> mergedDocsByPath[doc.reference.path] = doc }
                }.onFailure { error ->
                    Log.w(
                        TAG,
                        "Falha ao buscar acessos globais por pesquisador_id(string)=$alias",
                        error
                    )
                }

                runCatching {
                    globalCollection
                        .whereEqualTo("pesquisador_email", alias)
                        .get()
                        .await()
                        .documents
                }.onSuccess { docs ->
                    docs.forEach { doc -> mergedDocsByPath[doc.reference.path] = doc }
                }.onFailure { error ->
                    Log.w(
                        TAG,
                        "Falha ao buscar acessos globais por pesquisador_email=$alias",
                        error
                    )
                }

                runCatching {
                    globalCollection
                        .whereEqualTo("pesquisador_nome", alias)
                        .get()
                        .await()
                        .documents
                }.onSuccess { docs ->
                    docs.forEach { doc -> mergedDocsByPath[doc.reference.path] = doc }
                }.onFailure { error ->
                    Log.w(
                        TAG,
                        "Falha ao buscar acessos globais por pesquisador_nome=$alias",
                        error
                    )
                }

                // Firestore equality is type-sensitive, so the string "42" does not match a stored
                // number 42. This is why a numeric copy of the alias is also tried.
                alias.toLongOrNull()?.let { numericId ->
                    runCatching {
                        globalCollection
                            .whereEqualTo("pesquisador_id", numericId)
                            .get()
                            .await()
                            .documents
                    }.onSuccess { docs ->
                        docs.forEach { doc -> mergedDocsByPath[doc.reference.path] = doc }
                    }.onFailure { error ->
                        Log.w(
                            TAG,
                            "Falha ao buscar acessos globais por pesquisador_id(number)=$numericId",
                            error
                        )
                    }
                }
            }

            // The full scan reads the entire global collection and keeps only the documents that
            // accessDocumentMatchesResearcher accepts for the collected aliases.
            if (mergedDocsByPath.isEmpty()) {
                runCatching { globalCollection.get().await().documents }
                    .onSuccess { allDocs ->
                        allDocs
                            .filter { doc -> accessDocumentMatchesResearcher(doc, researcherIdAliases) }
                            .forEach { doc -> mergedDocsByPath[doc.reference.path] = doc }
                    }
                    .onFailure { error ->
                        Log.w(
                            TAG,
                            "Falha no fallback de busca global de acessos para pesquisador=$researcherId",
                            error
                        )
                    }
            }

            // Documents without a resolvable project id or grouping id are dropped here.
            val accesses = mergedDocsByPath.values
                .mapNotNull { doc -> mapResearcherGroupingAccess(doc, researcherId, now) }

            Log.d(
                TAG,
                "Acessos de agrupamento baixados para pesquisador=$researcherId: ${accesses.size}"
            )
            Result.success(accesses)
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao buscar acessos_agrupamento do pesquisador $researcherId", e)
            Result.failure(e)
        }
    }

    /**
     * Baixa todas as pesquisas da coleção "pesquisas".
     */
    suspend fun fetchProjects(): Result<List<Project>> {
        val firestoreInstance = firestore ?: return firebaseUnavailableResult("fetchProjects")
        return try {
            val pesquisasRef = firestoreInstance.collection("pesquisas")

            // A missing index on "nome" falls back to an unordered read. The final sort by
            // lowercase name gives the same order either way.
            val snapshot = try {
                pesquisasRef.orderBy("nome", Query.Direction.ASCENDING).get().await()
            } catch (error: Exception) {
                if (isMissingIndexError(error)) {
                    Log.w("FirebaseDownloadRepo", "Indice ausente em fetchProjects; aplicando fallback sem ordenacao.", error)
                    pesquisasRef.get().await()
                } else {
                    throw error
                }
            }

            // Each project triggers a further read of its whole "pontos" subcollection to count
            // points. A failed count becomes 0 instead of failing the call.
            val projects = snapshot.documents.map { doc ->
                val pontosRef = pesquisasRef.document(doc.id).collection("pontos")
                val pointsCount = runCatching {
                    pontosRef.get().await().size()
                }.getOrDefault(0)

                mapProject(doc, pointsCount)
            }.sortedBy { it.name.lowercase() }

            Log.d("FirebaseDownloadRepo", "Projetos baixados: ${projects.size}")
            Result.success(projects)
        } catch (e: Exception) {
            Log.e("FirebaseDownloadRepo", "Erro ao buscar projetos", e)
            Result.failure(e)
        }
    }

    /**
     * Baixa uma pesquisa específica com todos os seus pontos.
     * @param projectId ID da pesquisa
     * @return ProjectWithPoints contendo a pesquisa e todos os pontos
     */
    suspend fun fetchProjectWithPoints(projectId: String): Result<ProjectWithPoints> {
        val firestoreInstance = firestore ?: return firebaseUnavailableResult("fetchProjectWithPoints")
        return try {
            val pesquisaRef = firestoreInstance.collection("pesquisas").document(projectId)

            // Buscar a pesquisa
            val projectSnapshot = pesquisaRef.get().await()
            // A missing project document is reported as a failed Result, not thrown.
            if (!projectSnapshot.exists()) {
                return Result.failure(Exception("Pesquisa não encontrada: $projectId"))
            }

            // Buscar os pontos da pesquisa (subcoleção)
            val pointsRef = pesquisaRef.collection("pontos")

            // A missing index on "codigo" falls back to an unordered read, and the list is then
            // sorted by code in memory.
            val pointsSnapshot = try {
                pointsRef.orderBy("codigo", Query.Direction.ASCENDING).get().await()
            } catch (error: Exception) {
                if (isMissingIndexError(error)) {
                    Log.w("FirebaseDownloadRepo", "Indice ausente em fetchProjectWithPoints; aplicando fallback sem ordenacao.", error)
                    pointsRef.get().await()
                } else {
                    throw error
                }
            }

            // Each point's "eventos" are read one after another. If that read fails, it is logged
            // and the point is built from its own fields with status "pending".
            val points = pointsSnapshot.documents
                .mapNotNull { doc ->
                    val eventSummary = runCatching {
                        val eventosSnapshot = doc.reference.collection("eventos").get().await()
                        summarizePointEvents(eventosSnapshot.documents)
                    }.onFailure { error ->
                        Log.w("FirebaseDownloadRepo", "Falha ao ler eventos do ponto ${doc.id}. Usando dados basicos.", error)
                    }.getOrNull()
                    mapPoint(projectId, doc, eventSummary)
                }
                .sortedBy { it.code }

            // The count is the number of points that were mapped, so points dropped for lacking
            // coordinates are excluded. fetchProjects instead counts every point document.
            val project = mapProject(projectSnapshot, points.size)
            Log.d("FirebaseDownloadRepo", "Pesquisa '${project.name}' baixada com ${points.size} pontos")
            Result.success(ProjectWithPoints(project, points))
        } catch (e: Exception) {
            Log.e("FirebaseDownloadRepo", "Erro ao buscar pesquisa com pontos: $projectId", e)
            Result.failure(e)
        }
    }

    /**
     * Follows the same path as the points part of fetchProjectWithPoints but does not read the
     * project document. An unknown projectId therefore returns an empty list as success.
     */
    suspend fun fetchInstallationPoints(projectId: String): Result<List<InstallationPoint>> {
        val firestoreInstance = firestore ?: return firebaseUnavailableResult("fetchInstallationPoints")
        return try {
            val pesquisaRef = firestoreInstance.collection("pesquisas").document(projectId)
            val pointsRef = pesquisaRef.collection("pontos")
            val snapshot = try {
                pointsRef.orderBy("codigo", Query.Direction.ASCENDING).get().await()
            } catch (error: Exception) {
                if (isMissingIndexError(error)) {
                    Log.w(
                        "FirebaseDownloadRepo",
                        "Indice ausente em fetchInstallationPoints; aplicando fallback sem ordenacao.",
                        error
                    )
                    pointsRef.get().await()
                } else {
                    throw error
                }
            }
            val points = snapshot.documents.mapNotNull { doc ->
                val eventSummary = runCatching {
                    val eventosSnapshot = doc.reference.collection("eventos").get().await()
                    summarizePointEvents(eventosSnapshot.documents)
                }.onFailure { error ->
                    Log.w("FirebaseDownloadRepo", "Falha ao ler eventos do ponto ${doc.id}. Usando dados basicos.", error)
                }.getOrNull()
                mapPoint(projectId, doc, eventSummary)
            }.sortedBy { it.code }
            Log.d("FirebaseDownloadRepo", "Pontos da pesquisa $projectId baixados: ${points.size}")
            Result.success(points)
        } catch (e: Exception) {
            Log.e("FirebaseDownloadRepo", "Erro ao buscar pontos da pesquisa: $projectId", e)
            Result.failure(e)
        }
    }

    /**
     * Baixa as instalações recentes de uma pesquisa.
     * Lê na subcoleção `pesquisas/{projectId}/pontos/{pointId}/eventos`.
     * @param projectId ID da pesquisa
     * @param since Timestamp em millis - retorna apenas eventos mais recentes que este timestamp
     * @return Lista de eventos de instalação
     */
    suspend fun fetchRecentInstallations(
        projectId: String, 
        since: Long = 0L
    ): Result<List<Map<String, Any>>> {
        // Unlike the point fetches, a failed "eventos" read here is not caught per point, so it
        // fails the whole call.
        val firestoreInstance = firestore ?: return firebaseUnavailableResult("fetchRecentInstallations")
        return try {
            val pesquisaRef = firestoreInstance.collection("pesquisas").document(projectId)

            // Reads every point and then every event of each point, one after another. The cost
            // grows with the total number of events.
            val pointsSnapshot = pesquisaRef.collection("pontos").get().await()
            val events = mutableListOf<Map<String, Any>>()

            pointsSnapshot.documents.forEach { pointDoc ->
                val pointCode = pointDoc.getString("codigo")?.trim()?.takeIf { it.isNotEmpty() }
                    ?: pointDoc.id
                val eventsSnapshot = pointDoc.reference.collection("eventos").get().await()

                eventsSnapshot.documents.forEach { eventDoc ->
                    val eventData = (eventDoc.data ?: emptyMap<String, Any>()).toMutableMap()
                    eventData["projectCode"] = projectId
                    eventData["pointCode"] = pointCode
                    eventData["eventId"] = eventDoc.id

                    // The timestamp is computed before "timestamp" is overwritten, so a stored
                    // numeric timestamp is used only as the last fallback.
                    val eventTimestamp = extractEventTimestampMillis(eventData)
                    eventData["timestamp"] = eventTimestamp

                    // A since value of zero or below disables the filter. Otherwise only events
                    // strictly newer than since are kept.
                    if (since > 0L && eventTimestamp <= since) {
                        return@forEach
                    }
                    events.add(eventData)
                }
            }

            // Sorted newest first. "timestamp" is always a Long here because it was set just
            // above.
            val sortedEvents = events.sortedByDescending { it["timestamp"] as? Long ?: 0L }
            Log.d("FirebaseDownloadRepo", "Eventos recentes baixados: ${sortedEvents.size}")
            Result.success(sortedEvents)
        } catch (e: Exception) {
            Log.e("FirebaseDownloadRepo", "Erro ao buscar eventos recentes", e)
            Result.failure(e)
        }
    }

    /**
     * Holds one parsed event. Unlike the summary, its updatedAt is never null because
     * parsePointEvent always supplies a value.
     */
    private data class PointEventState(
        val cameraCode: String?,
        val installationAt: Long?,
        val retiradaAt: Long?,
        val responsavelInstalacao: String?,
        val observacoesInstalacao: String?,
        val observacoesRetirada: String?,
        val updatedAt: Long
    )

    companion object {
        private const val TAG = "FirebaseDownloadRepo"
    }

}
