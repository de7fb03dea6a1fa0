// Stand-in for Filament's com.google.android.filament.Box (not served here): an axis-aligned box's half extent.
package com.google.android.filament

class Box(val halfExtent: FloatArray)
