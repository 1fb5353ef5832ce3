package com.example.configuradorcameras

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table "occurrences". id 0 lets Room assign the key on insert. photosCount is stored apart
 * from photosPaths, so callers must keep the two consistent.
 */
@Entity(tableName = "occurrences")
data class Occurrence(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val name: String,                    // Nome da ocorrência
    val description: String,             // Descrição/Título
    val projectCode: String,             // Código do projeto
    val pointCode: String,               // Código do ponto
    val pointName: String,               // Nome do ponto
    val cameraIp: String,                // IP da câmera quando criou
    val latitude: Double? = null,        // Coordenada
    val longitude: Double? = null,       // Coordenada
    val azimuth: Float? = null,          // Azimute
    val photosPaths: String,             // Caminhos das fotos
    val photosCount: Int,                // Quantidade de fotos
    val createdAt: Long,                 // Timestamp de criação
    val syncedToFirebase: Boolean = false, // Se já subiu pro Firebase
    val syncedAt: Long? = null           // Timestamp do sync
)
