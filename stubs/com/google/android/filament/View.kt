// Stand-in for Filament's com.google.android.filament.View (not served here): holds the depth-of-field options only.
package com.google.android.filament

class View {
    var depthOfFieldOptions: DepthOfFieldOptions = DepthOfFieldOptions()

    class DepthOfFieldOptions {
        var enabled: Boolean = false
        var cocScale: Float = 1f
    }
}
