// Stand-in for Filament's com.google.android.filament.gltfio.FilamentAsset (not served here): its bounding box.
package com.google.android.filament.gltfio

import com.google.android.filament.Box

class FilamentAsset(val boundingBox: Box)
