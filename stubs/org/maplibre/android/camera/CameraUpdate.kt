// Stand-in for org.maplibre.android.camera.CameraUpdate of the MapLibre Android SDK, used because
// the SDK's native renderer cannot load under Robolectric.
package org.maplibre.android.camera

interface CameraUpdate
