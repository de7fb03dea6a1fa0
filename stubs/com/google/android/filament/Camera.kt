// Stand-in for Filament's com.google.android.filament.Camera (not served here): holds the focus distance only.
package com.google.android.filament

class Camera {
    var focusDistance: Float = 0f
}
