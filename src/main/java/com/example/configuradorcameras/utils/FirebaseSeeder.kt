/*
 * Seeds Cloud Firestore with a fixed set of sample documents and can remove them again. Both
 * functions suspend, and both return the outcome wrapped in a Result instead of throwing. Seeding
 * writes three collections in sequence: researchers, then projects, then installation points. Each
 * point stores the generated ID of its project, so the projects must be written before the points
 * are built. Every write is awaited one at a time, so a failure stops the run at that document and
 * leaves everything written before it in place. Clearing reads each of the same three collections
 * and deletes their documents one by one, points first.
 */
package com.example.configuradorcameras.utils

import android.util.Log
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/**
 * Classe para popular o Firebase com dados de exemplo
 */
object FirebaseSeeder {
    
    /**
     * Log tag shared by both functions, so seeding and clearing messages can be filtered together
     * in Logcat.
     */
    private const val TAG = "FirebaseSeeder"
    
    /**
     * Returns success with a multi-line summary, or failure with the first exception thrown by any
     * Firestore call. It must run inside a coroutine because every write is suspended on with
     * await. Each call adds new documents with generated IDs and does not look for existing ones,
     * so calling it twice yields two copies of every record.
     */
    suspend fun seedFirebase(): Result<String> {
        return try {
            // Uses the default app's shared Firestore instance. No collection is created
            // explicitly, because Firestore creates a collection on the first add into it.
            val firestore = FirebaseFirestore.getInstance()
            // Collects one line per seeded collection, each added only after that stage finishes.
            // On failure the list is discarded and none of its lines reach the caller.
            val messages = mutableListOf<String>()
            
            // 1. Criar Pesquisadores
            Log.d(TAG, "Criando pesquisadores...")
            // Each map becomes one document. System.currentTimeMillis() is read separately for
            // every field, so createdAt and updatedAt are epoch milliseconds that can differ
            // slightly within the same document.
            val researchers = listOf(
                mapOf(
                    "name" to "Carlos Mendes",
                    "email" to "carlos.mendes@empresa.example",
                    "phone" to "+55 11 90000-0001",
                    "active" to true,
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "name" to "Lucia Ferreira",
                    "email" to "lucia.ferreira@empresa.example",
                    "phone" to "+55 11 90000-0002",
                    "active" to true,
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "name" to "Rafael Souza",
                    "email" to "rafael.souza@empresa.example",
                    "phone" to "+55 11 90000-0003",
                    "active" to true,
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            
            // add() assigns a random document ID. await suspends until that write task completes,
            // so researchers are written strictly one after another.
            researchers.forEach { researcher ->
                firestore.collection("researchers").add(researcher).await()
            }
            // The count comes from the list itself, so adding or removing a researcher map updates
            // this message with no other edits.
            messages.add("${researchers.size} pesquisadores criados")
            Log.d(TAG, "✓ Pesquisadores criados")
            
            // 2. Criar Projetos
            Log.d(TAG, "Criando projetos...")
            // Holds the generated project IDs in insertion order. The point lists below read them
            // by index 0, 1 and 2, so the order of the three add calls fixes which project each
            // group of points belongs to.
            val projectIds = mutableListOf<String>()
            
            // pointsCount is stored as a fixed number and is not derived from the point lists
            // below, so it must match them.
            val project1 = mapOf(
                "name" to "Projeto Avenida Paulista",
                "description" to "Instalação de câmeras CCV na Av. Paulista - São Paulo",
                "client" to "Prefeitura de São Paulo",
                "startDate" to "2026-01-01",
                "endDate" to "2026-12-31",
                "status" to "active",
                "pointsCount" to 5,
                "createdAt" to System.currentTimeMillis(),
                "updatedAt" to System.currentTimeMillis()
            )
            // The returned DocumentReference is the only source of the generated ID. Awaiting it
            // here is what makes ref1.id available before the points are built.
            val ref1 = firestore.collection("projects").add(project1).await()
            projectIds.add(ref1.id)
            
            val project2 = mapOf(
                "name" to "Projeto Marginal Tietê",
                "description" to "Monitoramento de tráfego na Marginal Tietê",
                "client" to "DER-SP",
                "startDate" to "2026-02-01",
                "endDate" to "2026-11-30",
                "status" to "active",
                "pointsCount" to 4,
                "createdAt" to System.currentTimeMillis(),
                "updatedAt" to System.currentTimeMillis()
            )
            val ref2 = firestore.collection("projects").add(project2).await()
            projectIds.add(ref2.id)
            
            val project3 = mapOf(
                "name" to "Projeto Centro Histórico",
                "description" to "Segurança no Centro Histórico de São Paulo",
                "client" to "Prefeitura de São Paulo",
                "startDate" to "2026-03-01",
                "endDate" to "2027-03-01",
                "status" to "active",
                "pointsCount" to 3,
                "createdAt" to System.currentTimeMillis(),
                "updatedAt" to System.currentTimeMillis()
            )
            val ref3 = firestore.collection("projects").add(project3).await()
            projectIds.add(ref3.id)
            
            // Unlike the researcher and point messages, this count is a literal. It has to be
            // changed by hand if a project is added or removed.
            messages.add("3 projetos criados")
            Log.d(TAG, "✓ Projetos criados: ${projectIds.joinToString()}")
            
            // 3. Criar Pontos de Instalação
            
            // Projeto 1: Avenida Paulista (5 pontos)
            Log.d(TAG, "Criando pontos do Projeto 1...")
            // Every point map carries projectId as a plain string field, which is the only link
            // back to its project. Firestore does not check that the ID exists. All points start
            // with status "pending" and type "CCV". Latitude and longitude are doubles in decimal
            // degrees, negative for south and west.
            val points1 = listOf(
                mapOf(
                    "projectId" to projectIds[0],
                    "code" to "CCV001",
                    "name" to "Av. Paulista, 1000",
                    "description" to "Próximo ao MASP",
                    "latitude" to -23.5613,
                    "longitude" to -46.6563,
                    "address" to "Av. Paulista, 1000 - Bela Vista, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[0],
                    "code" to "CCV002",
                    "name" to "Av. Paulista, 1500",
                    "description" to "Em frente ao Conjunto Nacional",
                    "latitude" to -23.5620,
                    "longitude" to -46.6570,
                    "address" to "Av. Paulista, 1500 - Bela Vista, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[0],
                    "code" to "CCV003",
                    "name" to "Av. Paulista, 2000",
                    "description" to "Próximo ao Shopping Center 3",
                    "latitude" to -23.5630,
                    "longitude" to -46.6580,
                    "address" to "Av. Paulista, 2000 - Bela Vista, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[0],
                    "code" to "CCV004",
                    "name" to "Av. Paulista, 2500",
                    "description" to "Esquina com Rua Augusta",
                    "latitude" to -23.5640,
                    "longitude" to -46.6590,
                    "address" to "Av. Paulista, 2500 - Consolação, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[0],
                    "code" to "CCV005",
                    "name" to "Av. Paulista, 3000",
                    "description" to "Próximo ao Parque Trianon",
                    "latitude" to -23.5650,
                    "longitude" to -46.6600,
                    "address" to "Av. Paulista, 3000 - Jardins, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            
            // Uses the same sequential add-and-await pattern as the researchers. All three point
            // groups go into one shared installation_points collection and are told apart only by
            // projectId.
            points1.forEach { point ->
                firestore.collection("installation_points").add(point).await()
            }
            Log.d(TAG, "✓ ${points1.size} pontos criados para Projeto 1")
            
            // Projeto 2: Marginal Tietê (4 pontos)
            Log.d(TAG, "Criando pontos do Projeto 2...")
            val points2 = listOf(
                mapOf(
                    "projectId" to projectIds[1],
                    "code" to "CCV101",
                    "name" to "Marginal Tietê - Ponte das Bandeiras",
                    "description" to "Acesso pela Ponte das Bandeiras",
                    "latitude" to -23.5180,
                    "longitude" to -46.6250,
                    "address" to "Marginal Tietê - Santana, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[1],
                    "code" to "CCV102",
                    "name" to "Marginal Tietê - Ponte da Casa Verde",
                    "description" to "Próximo à Ponte da Casa Verde",
                    "latitude" to -23.5200,
                    "longitude" to -46.6400,
                    "address" to "Marginal Tietê - Casa Verde, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[1],
                    "code" to "CCV103",
                    "name" to "Marginal Tietê - Ponte Cruzeiro do Sul",
                    "description" to "Acesso pela Ponte Cruzeiro do Sul",
                    "latitude" to -23.5150,
                    "longitude" to -46.6100,
                    "address" to "Marginal Tietê - Santana, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[1],
                    "code" to "CCV104",
                    "name" to "Marginal Tietê - Ponte Aricanduva",
                    "description" to "Próximo à Ponte Aricanduva",
                    "latitude" to -23.5400,
                    "longitude" to -46.5300,
                    "address" to "Marginal Tietê - Vila Formosa, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            
            points2.forEach { point ->
                firestore.collection("installation_points").add(point).await()
            }
            Log.d(TAG, "✓ ${points2.size} pontos criados para Projeto 2")
            
            // Projeto 3: Centro Histórico (3 pontos)
            Log.d(TAG, "Criando pontos do Projeto 3...")
            val points3 = listOf(
                mapOf(
                    "projectId" to projectIds[2],
                    "code" to "CCV201",
                    "name" to "Praça da Sé",
                    "description" to "Catedral da Sé - Centro",
                    "latitude" to -23.5505,
                    "longitude" to -46.6333,
                    "address" to "Praça da Sé - Sé, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[2],
                    "code" to "CCV202",
                    "name" to "Pátio do Colégio",
                    "description" to "Marco zero da cidade",
                    "latitude" to -23.5470,
                    "longitude" to -46.6320,
                    "address" to "Pátio do Colégio - Sé, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                ),
                mapOf(
                    "projectId" to projectIds[2],
                    "code" to "CCV203",
                    "name" to "Teatro Municipal",
                    "description" to "Em frente ao Teatro Municipal",
                    "latitude" to -23.5453,
                    "longitude" to -46.6368,
                    "address" to "Praça Ramos de Azevedo - República, São Paulo - SP",
                    "type" to "CCV",
                    "status" to "pending",
                    "createdAt" to System.currentTimeMillis(),
                    "updatedAt" to System.currentTimeMillis()
                )
            )
            
            points3.forEach { point ->
                firestore.collection("installation_points").add(point).await()
            }
            Log.d(TAG, "✓ ${points3.size} pontos criados para Projeto 3")
            
            // Sums the three list sizes: 5 + 4 + 3 gives "12 pontos de instalação criados".
            messages.add("${points1.size + points2.size + points3.size} pontos de instalação criados")
            
            // With the current data the summary reads "3 pesquisadores criados", "3 projetos
            // criados" and "12 pontos de instalação criados", one per line.
            val summary = messages.joinToString("\n")
            Log.d(TAG, "✓✓✓ Firebase populado com sucesso!\n$summary")
            // The success text repeats the logged summary, so the caller can show it without
            // reading the log.
            Result.success("Firebase populado com sucesso!\n$summary")
            
        } catch (e: Exception) {
            // Any exception from getInstance, add or await lands here. Documents added before the
            // failure are not rolled back.
            Log.e(TAG, "Erro ao popular Firebase", e)
            Result.failure(e)
        }
    }
    
    /**
     * Limpa todos os dados de exemplo do Firebase
     */
    suspend fun clearAllData(): Result<String> {
        // Deletes every document in the three collections, not only those written by seedFirebase,
        // because each whole collection is queried with no filter. Like seeding, it returns
        // failure on the first exception and leaves any documents not yet deleted in place.
        return try {
            val firestore = FirebaseFirestore.getInstance()
            
            // Deletar pontos
            val pointsSnapshot = firestore.collection("installation_points").get().await()
            // Points are deleted first, so a run stopped midway does not leave points whose
            // projectId names an already deleted project. Each get() loads the full collection
            // into one snapshot, and each delete is awaited before the next one starts.
            pointsSnapshot.documents.forEach { doc ->
                doc.reference.delete().await()
            }
            
            // Deletar projetos
            val projectsSnapshot = firestore.collection("projects").get().await()
            // Projects are deleted only after all points are gone. An empty collection gives an
            // empty documents list, and the loop then does nothing.
            projectsSnapshot.documents.forEach { doc ->
                doc.reference.delete().await()
            }
            
            // Deletar pesquisadores
            val researchersSnapshot = firestore.collection("researchers").get().await()
            // In the seeded data no document references a researcher, so their position last only
            // matters for what remains if an earlier step fails.
            researchersSnapshot.documents.forEach { doc ->
                doc.reference.delete().await()
            }
            
            Log.d(TAG, "✓ Todos os dados de exemplo foram removidos")
            // The success text carries no counts. The number of removed documents is only known
            // from the three snapshots above.
            Result.success("Dados removidos com sucesso")
        } catch (e: Exception) {
            Log.e(TAG, "Erro ao limpar dados", e)
            Result.failure(e)
        }
    }
}
