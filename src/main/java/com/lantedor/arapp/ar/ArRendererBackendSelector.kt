package com.lantedor.arapp.ar

object ArRendererBackendSelector {
    // The legacy GL renderer draws PNG billboards and PHOTO AR GLBs (asset kind "billboard"), so
    // SceneView/Filament is chosen only when every item to show has a GLB of another kind.
    fun select(manifest: NativeArSession, sceneViewAllowed: Boolean): ArRendererBackend {
        val items = if (manifest.memorySceneItems.isNotEmpty()) {
            manifest.memorySceneItems.map { it.glbUrl to it.assetKind }
        } else {
            listOf(manifest.glbUrl to manifest.assetKind)
        }
        val needsSceneView = items.all { (glbUrl, assetKind) -> !glbUrl.isNullOrBlank() && assetKind != "billboard" }
        return if (sceneViewAllowed && needsSceneView) ArRendererBackend.SCENEVIEW_FILAMENT else ArRendererBackend.LEGACY_GL
    }
}
