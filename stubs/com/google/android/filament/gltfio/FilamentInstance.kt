// Stand-in for Filament's com.google.android.filament.gltfio.FilamentInstance (not served here): the asset it instances.
package com.google.android.filament.gltfio

class FilamentInstance(val asset: FilamentAsset)
