/*
 * Eight named routes, and their declaration order sets each constant's ordinal.
 */
package com.example.configuradorcameras

internal enum class UnifiedRoute {
    HomeScreen,
    CcvSelection,
    CcvModule,
    OccurrenceReport,
    InstallationCameraConfig,
    BatteryReplacementConfig,
    CameraConnectionModule,
    ProjectSelection
}
