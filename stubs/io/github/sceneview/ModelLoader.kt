// Stand-in for the AR renderer library's model loader, rememberModelLoader and rememberModelInstance (not served here).
package io.github.sceneview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.google.android.filament.gltfio.FilamentInstance

class ModelLoader(val engine: Engine)

@Composable
fun rememberModelLoader(engine: Engine): ModelLoader = remember(engine) { ModelLoader(engine) }

// Nothing loads without the renderer, so no instance is ever available.
@Composable
fun rememberModelInstance(modelLoader: ModelLoader, url: String): FilamentInstance? = null
