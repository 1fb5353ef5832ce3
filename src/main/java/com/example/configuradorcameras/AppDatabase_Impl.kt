package com.example.configuradorcameras

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.example.configuradorcameras.dao.InstallationDao
import com.example.configuradorcameras.dao.InstallationDao_Impl
import com.example.configuradorcameras.dao.InstallationPointDao
import com.example.configuradorcameras.dao.InstallationPointDao_Impl
import com.example.configuradorcameras.dao.ProjectDao
import com.example.configuradorcameras.dao.ProjectDao_Impl
import com.example.configuradorcameras.dao.ResearcherDao
import com.example.configuradorcameras.dao.ResearcherDao_Impl
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao
import com.example.configuradorcameras.dao.ResearcherGroupingAccessDao_Impl

import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION"])
public class AppDatabase_Impl : AppDatabase() {
  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this)
  }

  private val _occurrenceDao: Lazy<OccurrenceDao> = lazy {
    OccurrenceDao_Impl(this)
  }

  private val _researcherDao: Lazy<ResearcherDao> = lazy {
    ResearcherDao_Impl(this)
  }

  private val _researcherGroupingAccessDao: Lazy<ResearcherGroupingAccessDao> = lazy {
    ResearcherGroupingAccessDao_Impl(this)
  }

  private val _projectDao: Lazy<ProjectDao> = lazy {
    ProjectDao_Impl(this)
  }

  private val _installationPointDao: Lazy<InstallationPointDao> = lazy {
    InstallationPointDao_Impl(this)
  }

  private val _installationDao: Lazy<InstallationDao> = lazy {
    InstallationDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9, "ed971e9df184c5b170e1ed3d43072282", "28116262d29c549389d50d80e197f64d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `token` TEXT NOT NULL, `user` TEXT NOT NULL, `title` TEXT NOT NULL, `message` TEXT NOT NULL, `priority` INTEGER NOT NULL, `imageFileName` TEXT NOT NULL, `timestamp` TEXT NOT NULL, `cameraIp` TEXT, `rawSettingsJson` TEXT, `latitude` REAL, `longitude` REAL, `azimuth` REAL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `occurrences` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `projectCode` TEXT NOT NULL, `pointCode` TEXT NOT NULL, `pointName` TEXT NOT NULL, `cameraIp` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `azimuth` REAL, `photosPaths` TEXT NOT NULL, `photosCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `syncedToFirebase` INTEGER NOT NULL, `syncedAt` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `researchers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `projects` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `client` TEXT, `startDate` TEXT, `endDate` TEXT, `status` TEXT NOT NULL, `pointsCount` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `installation_points` (`id` TEXT NOT NULL, `projectId` TEXT NOT NULL, `code` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `address` TEXT, `groupingId` TEXT, `type` TEXT NOT NULL, `status` TEXT NOT NULL, `cameraCode` TEXT, `batteryCode` TEXT, `installationDate` INTEGER, `installedBy` TEXT, `notes` TEXT, `movements` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `researcher_grouping_access` (`id` TEXT NOT NULL, `researcherId` TEXT NOT NULL, `projectId` TEXT NOT NULL, `projectName` TEXT, `groupingId` TEXT NOT NULL, `groupingName` TEXT, `groupingType` TEXT, `canView` INTEGER NOT NULL, `canTabulate` INTEGER NOT NULL, `canEdit` INTEGER NOT NULL, `role` TEXT, `allowedPointIds` TEXT NOT NULL, `allowedPointCodes` TEXT NOT NULL, `totalAllowedPoints` INTEGER NOT NULL, `active` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `installations` (`id` TEXT NOT NULL, `pointId` TEXT NOT NULL, `projectId` TEXT NOT NULL, `researcherId` TEXT NOT NULL, `cameraIp` TEXT NOT NULL, `osd1` TEXT NOT NULL, `osd2` TEXT NOT NULL, `cameraCode` TEXT NOT NULL, `batteryCode` TEXT NOT NULL, `serviceType` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `azimuth` REAL, `photoUrls` TEXT NOT NULL, `localPhotosPaths` TEXT NOT NULL, `syncStatus` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `notes` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'ed971e9df184c5b170e1ed3d43072282')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `occurrences`")
        connection.execSQL("DROP TABLE IF EXISTS `researchers`")
        connection.execSQL("DROP TABLE IF EXISTS `projects`")
        connection.execSQL("DROP TABLE IF EXISTS `installation_points`")
        connection.execSQL("DROP TABLE IF EXISTS `researcher_grouping_access`")
        connection.execSQL("DROP TABLE IF EXISTS `installations`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("token", TableInfo.Column("token", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("user", TableInfo.Column("user", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("imageFileName", TableInfo.Column("imageFileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("timestamp", TableInfo.Column("timestamp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("cameraIp", TableInfo.Column("cameraIp", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("rawSettingsJson", TableInfo.Column("rawSettingsJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotifications.put("azimuth", TableInfo.Column("azimuth", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications)
        val _existingNotifications: TableInfo = read(connection, "notifications")
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notifications(com.example.configuradorcameras.Notification).
              | Expected:
              |""".trimMargin() + _infoNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingNotifications)
        }
        val _columnsOccurrences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOccurrences.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("projectCode", TableInfo.Column("projectCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("pointCode", TableInfo.Column("pointCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("pointName", TableInfo.Column("pointName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("cameraIp", TableInfo.Column("cameraIp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("azimuth", TableInfo.Column("azimuth", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("photosPaths", TableInfo.Column("photosPaths", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("photosCount", TableInfo.Column("photosCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("syncedToFirebase", TableInfo.Column("syncedToFirebase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOccurrences.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOccurrences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOccurrences: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOccurrences: TableInfo = TableInfo("occurrences", _columnsOccurrences, _foreignKeysOccurrences, _indicesOccurrences)
        val _existingOccurrences: TableInfo = read(connection, "occurrences")
        if (!_infoOccurrences.equals(_existingOccurrences)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |occurrences(com.example.configuradorcameras.Occurrence).
              | Expected:
              |""".trimMargin() + _infoOccurrences + """
              |
              | Found:
              |""".trimMargin() + _existingOccurrences)
        }
        val _columnsResearchers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsResearchers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearchers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearchers.put("email", TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearchers.put("phone", TableInfo.Column("phone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearchers.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearchers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearchers.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResearchers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesResearchers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoResearchers: TableInfo = TableInfo("researchers", _columnsResearchers, _foreignKeysResearchers, _indicesResearchers)
        val _existingResearchers: TableInfo = read(connection, "researchers")
        if (!_infoResearchers.equals(_existingResearchers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |researchers(com.example.configuradorcameras.models.Researcher).
              | Expected:
              |""".trimMargin() + _infoResearchers + """
              |
              | Found:
              |""".trimMargin() + _existingResearchers)
        }
        val _columnsProjects: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProjects.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("client", TableInfo.Column("client", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("startDate", TableInfo.Column("startDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("endDate", TableInfo.Column("endDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("pointsCount", TableInfo.Column("pointsCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProjects.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProjects: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProjects: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProjects: TableInfo = TableInfo("projects", _columnsProjects, _foreignKeysProjects, _indicesProjects)
        val _existingProjects: TableInfo = read(connection, "projects")
        if (!_infoProjects.equals(_existingProjects)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |projects(com.example.configuradorcameras.models.Project).
              | Expected:
              |""".trimMargin() + _infoProjects + """
              |
              | Found:
              |""".trimMargin() + _existingProjects)
        }
        val _columnsInstallationPoints: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInstallationPoints.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("code", TableInfo.Column("code", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("address", TableInfo.Column("address", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("groupingId", TableInfo.Column("groupingId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("cameraCode", TableInfo.Column("cameraCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("batteryCode", TableInfo.Column("batteryCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("installationDate", TableInfo.Column("installationDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("installedBy", TableInfo.Column("installedBy", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("movements", TableInfo.Column("movements", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallationPoints.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInstallationPoints: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInstallationPoints: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInstallationPoints: TableInfo = TableInfo("installation_points", _columnsInstallationPoints, _foreignKeysInstallationPoints, _indicesInstallationPoints)
        val _existingInstallationPoints: TableInfo = read(connection, "installation_points")
        if (!_infoInstallationPoints.equals(_existingInstallationPoints)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |installation_points(com.example.configuradorcameras.models.InstallationPoint).
              | Expected:
              |""".trimMargin() + _infoInstallationPoints + """
              |
              | Found:
              |""".trimMargin() + _existingInstallationPoints)
        }
        val _columnsResearcherGroupingAccess: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsResearcherGroupingAccess.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("researcherId", TableInfo.Column("researcherId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("projectName", TableInfo.Column("projectName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("groupingId", TableInfo.Column("groupingId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("groupingName", TableInfo.Column("groupingName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("groupingType", TableInfo.Column("groupingType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("canView", TableInfo.Column("canView", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("canTabulate", TableInfo.Column("canTabulate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("canEdit", TableInfo.Column("canEdit", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("role", TableInfo.Column("role", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("allowedPointIds", TableInfo.Column("allowedPointIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("allowedPointCodes", TableInfo.Column("allowedPointCodes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("totalAllowedPoints", TableInfo.Column("totalAllowedPoints", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsResearcherGroupingAccess.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysResearcherGroupingAccess: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesResearcherGroupingAccess: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoResearcherGroupingAccess: TableInfo = TableInfo("researcher_grouping_access", _columnsResearcherGroupingAccess, _foreignKeysResearcherGroupingAccess, _indicesResearcherGroupingAccess)
        val _existingResearcherGroupingAccess: TableInfo = read(connection, "researcher_grouping_access")
        if (!_infoResearcherGroupingAccess.equals(_existingResearcherGroupingAccess)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |researcher_grouping_access(com.example.configuradorcameras.models.ResearcherGroupingAccess).
              | Expected:
              |""".trimMargin() + _infoResearcherGroupingAccess + """
              |
              | Found:
              |""".trimMargin() + _existingResearcherGroupingAccess)
        }
        val _columnsInstallations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInstallations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("pointId", TableInfo.Column("pointId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("projectId", TableInfo.Column("projectId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("researcherId", TableInfo.Column("researcherId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("cameraIp", TableInfo.Column("cameraIp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("osd1", TableInfo.Column("osd1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("osd2", TableInfo.Column("osd2", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("cameraCode", TableInfo.Column("cameraCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("batteryCode", TableInfo.Column("batteryCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("serviceType", TableInfo.Column("serviceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("azimuth", TableInfo.Column("azimuth", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("photoUrls", TableInfo.Column("photoUrls", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("localPhotosPaths", TableInfo.Column("localPhotosPaths", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstallations.put("notes", TableInfo.Column("notes", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInstallations: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInstallations: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInstallations: TableInfo = TableInfo("installations", _columnsInstallations, _foreignKeysInstallations, _indicesInstallations)
        val _existingInstallations: TableInfo = read(connection, "installations")
        if (!_infoInstallations.equals(_existingInstallations)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |installations(com.example.configuradorcameras.models.Installation).
              | Expected:
              |""".trimMargin() + _infoInstallations + """
              |
              | Found:
              |""".trimMargin() + _existingInstallations)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "notifications", "occurrences", "researchers", "projects", "installation_points", "researcher_grouping_access", "installations")
  }

  public override fun clearAllTables() {
    super.performClear(false, "notifications", "occurrences", "researchers", "projects", "installation_points", "researcher_grouping_access", "installations")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OccurrenceDao::class, OccurrenceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ResearcherDao::class, ResearcherDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ResearcherGroupingAccessDao::class, ResearcherGroupingAccessDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProjectDao::class, ProjectDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InstallationPointDao::class, InstallationPointDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InstallationDao::class, InstallationDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun notificationDao(): NotificationDao = _notificationDao.value

  public override fun occurrenceDao(): OccurrenceDao = _occurrenceDao.value

  public override fun researcherDao(): ResearcherDao = _researcherDao.value

  public override fun researcherGroupingAccessDao(): ResearcherGroupingAccessDao = _researcherGroupingAccessDao.value

  public override fun projectDao(): ProjectDao = _projectDao.value

  public override fun installationPointDao(): InstallationPointDao = _installationPointDao.value

  public override fun installationDao(): InstallationDao = _installationDao.value
}
