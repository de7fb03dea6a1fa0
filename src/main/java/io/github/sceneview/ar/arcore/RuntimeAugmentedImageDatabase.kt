package io.github.sceneview.ar.arcore

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import com.google.ar.core.AugmentedImageDatabase
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.ImageInsufficientQualityException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A runtime-mutable [AugmentedImageDatabase].
 *
 * ARCore's [AugmentedImageDatabase] is immutable once built, so this holder accumulates entries
 * (name, image and optional physical width) and rebuilds the database on the live [Session]
 * whenever one is added. It is the state holder behind [rememberRuntimeAugmentedImageDatabase].
 */
public class RuntimeAugmentedImageDatabase {
    /** Number of images currently held. */
    public val size: Int
        get() = entries.size

    /** The tracked image names, in insertion order. */
    public val imageNames: List<String>
        get() = entries.map { it.name }

    private var session: Session? = null
    private val entries = mutableListOf<Entry>()

    /** Binds the live ARCore [session] so [addImage] can rebuild its database. Call [unbind] on pause/destroy. */
    public fun bind(session: Session) {
        this.session = session
    }

    /** Detaches from the ARCore [session]. */
    public fun unbind() {
        session = null
    }

    /** Builds a database from the current entries on [session] and sets it on [config]. */
    public fun applyTo(config: Config, session: Session) {
        config.augmentedImageDatabase = buildDatabase(session)
    }

    /**
     * Adds an image to track.
     *
     * @param name identifier reported by ARCore's tracker.
     * @param bitmap must be [Bitmap.Config.ARGB_8888].
     * @param widthInMeters optional physical width for absolute scale; null gives relative scale.
     */
    public suspend fun addImage(
        name: String,
        bitmap: Bitmap,
        widthInMeters: Float? = null
    ): AddImageResult {
        val invalid = validateRuntimeImage(name, bitmap, widthInMeters)
        if (invalid != null) return AddImageResult.Error(IllegalArgumentException(invalid))

        val liveSession = session
        val result = withContext(Dispatchers.Default) {
            // Unbound: no session to validate against yet, accept and let the next applyTo() do it.
            if (liveSession == null) return@withContext AddImageResult.Added
            // Probe the database build to validate the image (quality + name) off the main thread.
            runCatching {
                val probe = AugmentedImageDatabase(liveSession)
                if (widthInMeters != null) probe.addImage(name, bitmap, widthInMeters)
                else probe.addImage(name, bitmap)
            }.fold(
                onSuccess = { AddImageResult.Added },
                onFailure = {
                    if (it is ImageInsufficientQualityException) AddImageResult.LowQuality
                    else AddImageResult.Error(it)
                }
            )
        }
        if (result !is AddImageResult.Added) return result

        entries.add(Entry(name, bitmap, widthInMeters))
        if (liveSession != null) {
            withContext(Dispatchers.Main) {
                liveSession.configure { config -> applyTo(config, liveSession) }
            }
        }
        return AddImageResult.Added
    }

    /** Removes all images, restoring the empty database. */
    public suspend fun clear() {
        entries.clear()
        val boundSession = session
        if (boundSession != null) {
            withContext(Dispatchers.Main) {
                boundSession.configure { config -> applyTo(config, boundSession) }
            }
        }
    }

    private fun buildDatabase(session: Session): AugmentedImageDatabase {
        val db = AugmentedImageDatabase(session)
        entries.forEach { entry ->
            val width = entry.widthInMeters
            if (width != null) db.addImage(entry.name, entry.bitmap, width) else db.addImage(entry.name, entry.bitmap)
        }
        return db
    }

    private data class Entry(val name: String, val bitmap: Bitmap, val widthInMeters: Float?)
}

/**
 * Remembers a [RuntimeAugmentedImageDatabase] for the composition and unbinds it from its
 * session when it leaves the composition.
 */
@Composable
public fun rememberRuntimeAugmentedImageDatabase(): RuntimeAugmentedImageDatabase {
    val database = remember { RuntimeAugmentedImageDatabase() }
    DisposableEffect(database) {
        onDispose { database.unbind() }
    }
    return database
}

internal fun validateRuntimeImage(name: String, bitmap: Bitmap, widthInMeters: Float?): String? {
    if (name.isBlank()) return "Augmented image name must not be blank."
    if (bitmap.config != Bitmap.Config.ARGB_8888) {
        return "Augmented image bitmap must be ARGB_8888 (was ${bitmap.config}). " +
            "Use Frame.captureCameraBitmap() or Image.toArgbBitmap() which already produce it."
    }
    if (bitmap.width <= 0 || bitmap.height <= 0) {
        return "Augmented image bitmap must have a non-zero size (was ${bitmap.width}x${bitmap.height})."
    }
    if (widthInMeters != null && widthInMeters <= 0f) {
        return "widthInMeters must be strictly greater than zero (was $widthInMeters), or null."
    }
    return null
}
