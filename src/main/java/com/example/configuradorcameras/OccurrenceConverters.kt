package com.example.configuradorcameras

/**
 * Named in AppDatabase's @TypeConverters. Every Occurrence column is a type SQLite stores
 * directly, so it converts nothing.
 */
class OccurrenceConverters
