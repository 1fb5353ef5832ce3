/*
 * Declares the Room database for the app's seven entity tables, with one DAO accessor per table
 * and the hand-written migrations that move an on-device file from schema 3 up to 9. Room
 * generates the concrete subclass and each DAO implementation. The migrations in the companion
 * object only take effect once they are passed to the database builder. Room then chains them in
 * version order, so a version 5 file runs 5→6, 6→7, 7→8 and 8→9. No migration from below version 3
 * is declared here.
 */
package com.example.configuradorcameras

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.example.configuradorcameras.models.Converters
import com.example.configuradorcameras.models.Installation
import com.example.configuradorcameras.models.InstallationPoint
import com.example.configuradorcameras.models.Project
import com.example.configuradorcameras.models.Researcher
import com.example.configuradorcameras.models.ResearcherGroupingAccess

import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao

/**
 * Version 9 must equal the end version of the newest migration. If it is raised without adding a
 * Migration(9, N), Room fails when opening an older file, unless the builder allows destructive
 * fallback. exportSchema = false means no schema JSON is written, so nothing on disk records
 * earlier versions to compare against.
 */
@Database(
    entities = [
        Project::class, 
        InstallationPoint::class, 
        Installation::class, 
        Notification::class,
        Researcher::class,
        ResearcherGroupingAccess::class,
        Occurrence::class
    ],
    version = 9,
    exportSchema = false
)
/**
 * Converters from both classes apply to every entity and DAO in this database, so a column type
 * either one handles can be used in any table.
 */
@TypeConverters(Converters::class, OccurrenceConverters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room implements each of these abstract accessors, and every DAO it returns runs its queries
     * against this database instance.
     */
    abstract fun projectDao(): ProjectDao
    abstract fun installationPointDao(): InstallationPointDao
    abstract fun installationDao(): InstallationDao
    abstract fun notificationDao(): com.example.configuradorcameras.NotificationDao
    abstract fun researcherDao(): ResearcherDao
    abstract fun researcherGroupingAccessDao(): ResearcherGroupingAccessDao
    abstract fun occurrenceDao(): OccurrenceDao
    
    /**
     * Migrations are kept as plain values so the builder can receive them all. Each one must leave
     * its tables exactly as the entities at that version describe, because Room checks the
     * resulting schema after migrating.
     */
    companion object {
        /**
         * Adds four nullable columns, one per statement, because SQLite's ALTER TABLE adds a
         * single column at a time. Since none is NOT NULL, existing notification rows simply read
         * NULL in the new columns.
         */
        val MIGRATION_3_4 = object : androidx.room.migration.Migration(3, 4) {
            override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE notifications ADD COLUMN cameraIp TEXT")
                database.execSQL("ALTER TABLE notifications ADD COLUMN rawSettingsJson TEXT")
                database.execSQL("ALTER TABLE notifications ADD COLUMN latitude REAL")
                database.execSQL("ALTER TABLE notifications ADD COLUMN longitude REAL")
            }
        }

        /**
         * Adds azimuth as nullable REAL, so old rows keep NULL and no default is needed.
         */
        val MIGRATION_4_5 = object : androidx.room.migration.Migration(4, 5) {
            override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE notifications ADD COLUMN azimuth REAL")
            }
        }
        
        /**
         * Creates four tables with IF NOT EXISTS, so a table that already exists is left untouched
         * rather than altered. Column names, types and NOT NULL flags here must match the Project,
         * InstallationPoint, Installation and Researcher entities. Otherwise Room's post-migration
         * check throws before the database can be used.
         */
        val MIGRATION_5_6 = object : androidx.room.migration.Migration(5, 6) {
            override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Crear tabla researchers
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS researchers (
                        id TEXT PRIMARY KEY NOT NULL,
                        name TEXT NOT NULL,
                        email TEXT,
                        phone TEXT,
                        active INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                """)
                
                // Crear tabla projects
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS projects (
                        id TEXT PRIMARY KEY NOT NULL,
                        name TEXT NOT NULL,
                        description TEXT,
                        client TEXT,
                        startDate TEXT,
                        endDate TEXT,
                        status TEXT NOT NULL,
                        pointsCount INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        syncedAt INTEGER NOT NULL
                    )
                """)
                
                // Crear tabla installation_points
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS installation_points (
                        id TEXT PRIMARY KEY NOT NULL,
                        projectId TEXT NOT NULL,
                        code TEXT NOT NULL,
                        name TEXT NOT NULL,
                        description TEXT,
                        latitude REAL NOT NULL,
                        longitude REAL NOT NULL,
                        address TEXT,
                        type TEXT NOT NULL,
                        status TEXT NOT NULL,
                        cameraCode TEXT,
                        batteryCode TEXT,
                        installationDate INTEGER,
                        installedBy TEXT,
                        notes TEXT,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        syncedAt INTEGER NOT NULL
                    )
                """)
                
                // Crear tabla installations
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS installations (
                        id TEXT PRIMARY KEY NOT NULL,
                        pointId TEXT NOT NULL,
                        projectId TEXT NOT NULL,
                        researcherId TEXT NOT NULL,
                        cameraIp TEXT NOT NULL,
                        osd1 TEXT NOT NULL,
                        osd2 TEXT NOT NULL,
                        cameraCode TEXT NOT NULL,
                        batteryCode TEXT NOT NULL,
                        serviceType TEXT NOT NULL,
                        latitude REAL,
                        longitude REAL,
                        azimuth REAL,
                        photoUrls TEXT NOT NULL,
                        localPhotosPaths TEXT NOT NULL,
                        syncStatus TEXT NOT NULL,
                        syncedAt INTEGER NOT NULL,
                        timestamp INTEGER NOT NULL,
                        notes TEXT
                    )
                """)
            }
        }
        
        /**
         * SQLite refuses to add a NOT NULL column to an existing table unless a non-null default
         * is given. Without one, this statement would fail on any database that reaches version 7.
         */
        val MIGRATION_6_7 = object : androidx.room.migration.Migration(6, 7) {
            override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Añadir la columna 'movements' a la tabla installation_points
                // Usamos DEFAULT '[]' para que los registros antiguos tengan un JSON válido vacío
                database.execSQL("ALTER TABLE installation_points ADD COLUMN movements TEXT NOT NULL DEFAULT '[]'")
            }
        }
        
        /**
         * The occurrences id is an INTEGER AUTOINCREMENT key, unlike the TEXT keys of the other
         * tables. syncedToFirebase defaults to 0, and syncedAt stays nullable until a row is
         * marked synced.
         */
        val MIGRATION_7_8 = object : androidx.room.migration.Migration(7, 8) {
            override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Crear tabla occurrences
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS occurrences (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        name TEXT NOT NULL,
                        description TEXT NOT NULL,
                        projectCode TEXT NOT NULL,
                        pointCode TEXT NOT NULL,
                        pointName TEXT NOT NULL,
                        cameraIp TEXT NOT NULL,
                        latitude REAL,
                        longitude REAL,
                        azimuth REAL,
                        photosPaths TEXT NOT NULL,
                        photosCount INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        syncedToFirebase INTEGER NOT NULL DEFAULT 0,
                        syncedAt INTEGER
                    )
                """)
            }
        }

        /**
         * Both steps run in order: the nullable groupingId column is added first, then the access
         * table is created. The boolean-style fields canView, canTabulate, canEdit and active are
         * stored as INTEGER NOT NULL, and the allowed point lists are TEXT NOT NULL.
         */
        val MIGRATION_8_9 = object : androidx.room.migration.Migration(8, 9) {
            override fun migrate(database: androidx.sqlite.db.SupportSQLiteDatabase) {
                // Añadir groupingId a la tabla installation_points
                database.execSQL("ALTER TABLE installation_points ADD COLUMN groupingId TEXT")
                
                // Crear la tabla de permisos de agrupación
                database.execSQL("""
                    CREATE TABLE IF NOT EXISTS researcher_grouping_access (
                        id TEXT PRIMARY KEY NOT NULL,
                        researcherId TEXT NOT NULL,
                        projectId TEXT NOT NULL,
                        projectName TEXT,
                        groupingId TEXT NOT NULL,
                        groupingName TEXT,
                        groupingType TEXT,
                        canView INTEGER NOT NULL,
                        canTabulate INTEGER NOT NULL,
                        canEdit INTEGER NOT NULL,
                        role TEXT,
                        allowedPointIds TEXT NOT NULL,
                        allowedPointCodes TEXT NOT NULL,
                        totalAllowedPoints INTEGER NOT NULL,
                        active INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        syncedAt INTEGER NOT NULL
                    )
                """)
            }
        }
    }
}
