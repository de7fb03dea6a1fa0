// Stand-in for the AR renderer library's engine handle and io.github.sceneview.rememberEngine (not served here).
package io.github.sceneview

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class Engine

@Composable
fun rememberEngine(): Engine = remember { Engine() }
