package io.github.sceneview.ar.arcore

import com.google.ar.core.Config
import com.google.ar.core.Session

/** Takes the session's current [Config], applies [block] to it and configures the session with it. */
public fun Session.configure(block: (config: Config) -> Unit) {
    configure(this.config.also(block))
}
