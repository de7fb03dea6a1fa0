/*
 * Runs a one-shot capture flow launched by a custom-scheme deep link. It validates the link's
 * session, token, upload and return URLs, builds a full-screen preview in code, and gets camera
 * and location permission before binding CameraX. Each tap starts a photo capture and a fresh
 * location request in parallel, both tagged with captureGeneration so that results from older taps
 * are dropped. Once a photo and a location are both present, maybeUpload posts them as multipart
 * form data on a background thread, then opens the return URL and finishes. Failures and the
 * 27-second watchdog go through failCapture, which clears pending state and re-enables the button.
 */
package com.lantedor.arapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.media.MediaActionSound
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.io.BufferedOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class NativeMemoryCaptureActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var flashOverlay: View
    private lateinit var captureButton: Button
    internal lateinit var statusView: TextView

    /**
     * A single thread, so uploads run one at a time and never on the main thread; onDestroy shuts
     * it down.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val shutterSound = MediaActionSound()
    /**
     * Holds the token for the location request in flight, so a new tap, a failure or onDestroy can
     * cancel it.
     */
    private var activeLocationCancellation: CancellationTokenSource? = null
    private var imageCapture: ImageCapture? = null

    /**
     * The four values below stay empty until parseAndValidateIntent fills them from the deep
     * link's query parameters.
     */
    private var sessionUid = ""
    private var uploadToken = ""
    private var uploadUrl = ""
    private var callbackUrl = ""
    // Bumped on every capture so callbacks from an older attempt are ignored.
    internal var captureGeneration = 0
    /**
     * pendingPhoto and pendingLocation, with the two finished flags, make up the per-attempt state
     * that maybeUpload checks; capturePhotoAndLocation resets all four at the start of each
     * attempt.
     */
    internal var pendingPhoto: File? = null
    private var pendingLocation: Location? = null
    internal var photoFinished = false
    private var locationFinished = false

    /**
     * Either the result entry or a fresh self-check counts as granted, and fine or coarse location
     * is enough. If both camera and location are granted, the camera starts; otherwise the failure
     * message stays shown and the capture button stays disabled.
     */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
            val cameraGranted = result[Manifest.permission.CAMERA] == true ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            val locationGranted = result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            if (cameraGranted && locationGranted) {
                startCamera()
            } else {
                showFailure("カメラと位置情報の許可が必要です。")
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An invalid or missing link closes the activity before any UI is built, so no later
        // method runs with empty URLs or token.
        if (!parseAndValidateIntent(intent)) {
            finish()
            return
        }
        buildUi()
        ensurePermissionsAndStart()
    }

    override fun onDestroy() {
        activeLocationCancellation?.cancel()
        // shutdownNow interrupts an upload in progress; any posted UI callback then runs against a
        // finishing activity.
        ioExecutor.shutdownNow()
        shutterSound.release()
        super.onDestroy()
    }

    /**
     * Requires the fixed scheme and host, a UUID-shaped session and a token of 32 to 128
     * characters. A 31-character token fails, and so does a 129-character one. For example, the
     * session "123e4567-e89b-42d3-a456-426614174000" passes: its third group starts with 4 (within
     * 1–5) and its fourth starts with a (one of 8, 9, a, b).
     */
    private fun parseAndValidateIntent(source: Intent?): Boolean {
        val uri = source?.data ?: return false
        if (uri.scheme != "battaar" || uri.host != "capture") return false
        sessionUid = uri.getQueryParameter("session").orEmpty()
        uploadToken = uri.getQueryParameter("token").orEmpty()
        uploadUrl = uri.getQueryParameter("upload").orEmpty()
        callbackUrl = uri.getQueryParameter("callback").orEmpty()
        if (!UUID_PATTERN.matches(sessionUid) || uploadToken.length !in 32..128) return false
        // The upload path must embed this same session id, so an upload URL for another session is
        // rejected.
        return isAllowedHttpsUrl(
            uploadUrl,
            "/ar-conversions/native-captures/$sessionUid/upload"
        ) && isAllowedCallbackUrl(callbackUrl)
    }

    /**
     * Matches the scheme, the host and the exact path; the query string is not part of uri.path,
     * so it is not checked. Any parse exception yields false.
     */
    private fun isAllowedHttpsUrl(raw: String, requiredPath: String): Boolean = runCatching {
        val uri = Uri.parse(raw)
        uri.scheme == "https" &&
            uri.host == "shop.example" &&
            uri.path == requiredPath
    }.getOrDefault(false)

    /**
     * Only two fixed return pages are accepted, and each must use https on the same fixed host.
     */
    private fun isAllowedCallbackUrl(raw: String): Boolean = runCatching {
        val uri = Uri.parse(raw)
        uri.scheme == "https" &&
            uri.host == "shop.example" &&
            uri.path in setOf("/batta_ar_app.html", "/ar_conversion.html")
    }.getOrDefault(false)

    private fun buildUi() {
        previewView = PreviewView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }

        // Full-screen white view kept transparent until playFlash briefly raises its alpha. It is
        // not clickable, so taps are not consumed by the overlay.
        flashOverlay = View(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.WHITE)
            alpha = 0f
            isClickable = false
        }

        statusView = TextView(this).apply {
            text = "カメラを準備しています…"
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }

        captureButton = Button(this).apply {
            text = "撮影する"
            textSize = 18f
            // Stays disabled until startCamera has bound the camera, so a tap can never find
            // imageCapture null.
            isEnabled = false
            setOnClickListener { capturePhotoAndLocation() }
        }

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Semi-transparent black panel (alpha 0x99) so the white status text stays readable
            // over the preview.
            setBackgroundColor(0x99000000.toInt())
            setPadding(32, 24, 32, 36)
            addView(statusView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ))
            addView(captureButton, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = 16 })
        }

        // Children are added in z-order: preview at the bottom, flash overlay above it, controls
        // pinned to the bottom edge on top.
        setContentView(FrameLayout(this).apply {
            addView(previewView)
            addView(flashOverlay)
            addView(controls, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM,
            ))
        })
    }

    private fun ensurePermissionsAndStart() {
        val cameraReady = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        val locationReady = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        if (cameraReady && locationReady) {
            startCamera()
        } else {
            // All three permissions are requested even if some are already held; the result
            // callback then decides.
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so touching views inside it is allowed.
        providerFuture.addListener({
            try {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().apply {
                    setSurfaceProvider(previewView.surfaceProvider)
                }
                val capture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    .build()
                imageCapture = capture
                // Unbinding first keeps a repeated startCamera call from trying to bind the use
                // cases twice.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    capture
                )
                statusView.text = "撮影すると、その瞬間の位置も一緒に記録します。"
                captureButton.isEnabled = true
            } catch (e: Exception) {
                showFailure("カメラを開始できませんでした。")
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Cancelling any running fade first lets rapid repeats restart at alpha 0.85, which then fades
     * to 0 over 220 ms.
     */
    internal fun playFlash() {
        flashOverlay.animate().cancel()
        flashOverlay.alpha = 0.85f
        flashOverlay.animate().alpha(0f).setDuration(220).start()
    }

    /**
     * Starts the photo and the location request at the same time. Bumping the generation before
     * anything else makes callbacks from a previous tap fail their generation check, and the
     * previous temp photo is deleted.
     */
    private fun capturePhotoAndLocation() {
        val capture = imageCapture ?: return
        captureGeneration += 1
        val generation = captureGeneration
        pendingPhoto?.delete()
        pendingPhoto = null
        pendingLocation = null
        locationFinished = false
        photoFinished = false
        captureButton.isEnabled = false
        statusView.text = "写真を撮影しています…"

        // Each attempt writes to its own temp JPEG in the cache directory.
        val output = File.createTempFile("batta-memory-", ".jpg", cacheDir)
        val options = ImageCapture.OutputFileOptions.Builder(output).build()
        capture.takePicture(
            options,
            ContextCompat.getMainExecutor(this),
            CapturePhotoCallback(generation, this, output)
        )

        val locationClient = LocationServices.getFusedLocationProviderClient(this)
        val request = CurrentLocationRequest.Builder()
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .setDurationMillis(25_000L)
            .setMaxUpdateAgeMillis(0L)
            .build()
        val cancellation = CancellationTokenSource()
        activeLocationCancellation?.cancel()
        activeLocationCancellation = cancellation
        try {
            // A null location counts as a failure rather than an upload, since maybeUpload needs a
            // location.
            locationClient.getCurrentLocation(request, cancellation.token)
                .addOnSuccessListener { location ->
                    if (generation != captureGeneration) return@addOnSuccessListener
                    pendingLocation = location
                    locationFinished = true
                    if (location == null) {
                        failCapture("現在地を取得できませんでした。")
                    } else {
                        maybeUpload(generation)
                    }
                }
                .addOnFailureListener {
                    if (generation == captureGeneration) failCapture("現在地を取得できませんでした。")
                }
        } catch (e: SecurityException) {
            failCapture("位置情報の許可を確認してください。")
        }

        // The watchdog fires 2,000 ms after the request's own 25,000 ms limit, so the location
        // client gets to report first. It acts only if this attempt is still current and either
        // side has not finished.
        mainHandler.postDelayed({
            if (generation == captureGeneration && (!photoFinished || !locationFinished)) {
                cancellation.cancel()
                failCapture("現在地の取得がタイムアウトしました。")
            }
        }, 27_000L)
    }

    /**
     * Returns silently until every precondition holds: current generation, photo and location
     * present, both finished flags set. This lets it be called whenever either side completes. An
     * accuracy that is NaN, infinite or negative is rejected before any network call.
     */
    internal fun maybeUpload(generation: Int) {
        if (generation != captureGeneration) return
        val photo = pendingPhoto ?: return
        val location = pendingLocation ?: return
        if (!photoFinished || !locationFinished) return
        if (!location.accuracy.isFinite() || location.accuracy < 0) {
            failCapture("位置情報の精度を確認できませんでした。")
            return
        }

        statusView.text = "撮影データを安全に送信しています…"
        ioExecutor.execute {
            val uploaded = uploadMultipart(photo, location)
            runOnUiThread {
                // The photo is deleted even when a newer attempt has started, because this
                // attempt's file has already been sent or failed.
                photo.delete()
                pendingPhoto = null
                if (generation != captureGeneration) return@runOnUiThread
                if (uploaded) {
                    statusView.text = "撮影できました。AR画面へ戻ります…"
                    openCallback()
                } else {
                    failCapture("撮影データを送信できませんでした。もう一度お試しください。")
                }
            }
        }
    }

    /**
     * Streams the form fields and the JPEG directly into the request body. Any exception, or a
     * status outside 200–299, returns false; for example 204 succeeds and 302 fails.
     */
    private fun uploadMultipart(photo: File, location: Location): Boolean {
        // The nanoTime suffix makes the boundary differ between calls, for example
        // "----BattaNativeCapture123456789".
        val boundary = "----BattaNativeCapture${System.nanoTime()}"
        val connection = URL(uploadUrl).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.setRequestProperty("X-AR-Capture-Token", uploadToken)
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            BufferedOutputStream(connection.outputStream).use { output ->
                fun write(text: String) = output.write(text.toByteArray(Charsets.UTF_8))
                // Each part is "--boundary", a Content-Disposition header, a blank line, the
                // value, and CRLF.
                fun writeField(name: String, value: String) {
                    write("--$boundary\r\n")
                    write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
                    write(value)
                    write("\r\n")
                }
                writeField("capture_latitude", location.latitude.toString())
                writeField("capture_longitude", location.longitude.toString())
                writeField("capture_accuracy_m", location.accuracy.toString())
                write("--$boundary\r\n")
                write("Content-Disposition: form-data; name=\"file\"; filename=\"capture.jpg\"\r\n")
                write("Content-Type: image/jpeg\r\n\r\n")
                photo.inputStream().use { it.copyTo(output) }
                // The closing delimiter "--boundary--" ends the body; the leading CRLF ends the
                // file part.
                write("\r\n--$boundary--\r\n")
            }
            // Reading responseCode sends the request and waits for the reply, bounded by the
            // 30,000 ms read timeout.
            connection.responseCode in 200..299
        } catch (e: Exception) {
            false
        } finally {
            connection.disconnect()
        }
    }

    private fun openCallback() {
        startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl)).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                // CLEAR_TOP with SINGLE_TOP returns to an existing instance of the handler if one
                // is in the task, instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        )
        finish()
    }

    /**
     * Leaves captureGeneration unchanged, so a late callback from this attempt still passes its
     * generation check. The button comes back only if the camera was bound.
     */
    internal fun failCapture(message: String) {
        activeLocationCancellation?.cancel()
        pendingPhoto?.delete()
        pendingPhoto = null
        pendingLocation = null
        statusView.text = message
        captureButton.isEnabled = imageCapture != null
    }

    /**
     * The isInitialized checks keep this from throwing if it runs before buildUi has created the
     * views. It disables capture permanently for this activity.
     */
    private fun showFailure(message: String) {
        if (::statusView.isInitialized) statusView.text = message
        if (::captureButton.isInitialized) captureButton.isEnabled = false
    }

    companion object {
        private val UUID_PATTERN =
            Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-5][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
    }
}
