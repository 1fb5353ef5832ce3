/*
 * Converts photo string lists and PointMovement lists to JSON text through one shared Gson
 * instance, and parses that text back into lists.
 */
package com.example.configuradorcameras.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class Converters {
    private val gson = Gson()

    // Para List<String> (Fotos)
    fun fromStringList(value: List<String>): String = gson.toJson(value)

    fun toStringList(value: String): List<String> {
        // Blank text returns an empty list before Gson is called.
        if (value.isBlank()) return emptyList()
        // The anonymous TypeToken subclass keeps the generic element type, which erasure would
        // otherwise drop.
        val type = object : TypeToken<List<String>>() {}.type
        // A null parse result also becomes an empty list.
        return gson.fromJson(value, type) ?: emptyList()
    }

    // Para List<PointMovement>
    fun fromPointMovements(value: List<PointMovement>): String {
        return gson.toJson(value)
    }

    fun toPointMovements(value: String): List<PointMovement> {
        if (value.isBlank()) return emptyList()
        val type = object : TypeToken<List<PointMovement>>() {}.type
        return gson.fromJson(value, type) ?: emptyList()
    }
}
