/*
 * Checks how ArRendererBackendSelector.select picks a renderer: SceneView with Filament only when
 * the caller allows it and the session's model qualifies, and for a memory scene only when every
 * item carries a GLB URL; in every other case shown it falls back to legacy GL.
 */
package com.lantedor.arapp.ar

import com.lantedor.arapp.ar.ArRendererBackend.LEGACY_GL
import com.lantedor.arapp.ar.ArRendererBackend.SCENEVIEW_FILAMENT
import org.junit.Assert.assertEquals
import org.junit.Test

class ArRendererBackendSelectorTest {
    /**
     * Base fixture that does qualify for SceneView when allowed, so each later assertion changes a
     * single field and shows which one disqualifies it.
     */
    private val model = NativeArSession(
        "o1", "memory", "3d", "model", "gen", 1.4f, 2f, 0.0, 35.0, 139.0, null, null, 10.0, 15.0,
        "/p.png", "/m.glb", "/ar_conversion.html", emptyList(),
    )

    private fun item(glbUrl: String?) = NativeArSceneItem("i", 1.4f, 2f, 0f, "/p.png", glbUrl, "3d", "model", "gen")

    @Test
    fun sceneViewOnlyWhenAllowedAndEveryItemNeedsIt() {
        assertEquals(SCENEVIEW_FILAMENT, ArRendererBackendSelector.select(model, true))
        assertEquals(LEGACY_GL, ArRendererBackendSelector.select(model, false))
        // An asset kind other than the fixture's is enough to force legacy GL even with SceneView
        // allowed.
        assertEquals(LEGACY_GL, ArRendererBackendSelector.select(model.copy(assetKind = "billboard"), true))
        assertEquals(LEGACY_GL, ArRendererBackendSelector.select(model.copy(glbUrl = null), true))
        val items = model.copy(memorySceneItems = listOf(item("/a.glb"), item("/b.glb")))
        assertEquals(SCENEVIEW_FILAMENT, ArRendererBackendSelector.select(items, true))
        // One item without a GLB drops the whole scene to legacy GL, even though the other item
        // has one.
        assertEquals(LEGACY_GL, ArRendererBackendSelector.select(items.copy(memorySceneItems = listOf(item("/a.glb"), item(null))), true))
    }
}
