/*
 * Receives the outcome of a photo save and reports it back to NativeMemoryCaptureActivity,
 * updating its pending photo, flags, sound, flash and status text. Each callback keeps the capture
 * generation it was created for, and compares it with the activity's current captureGeneration
 * before touching any activity state.
 */
package com.lantedor.arapp

import android.media.MediaActionSound

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

import java.io.File

internal class CapturePhotoCallback(
            private val generation: Int,
            private val activity: NativeMemoryCaptureActivity,
            private val output: File
        ) : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                // A differing generation means this result belongs to an older capture, so its
                // file is deleted and the activity is left unchanged.
                if (generation != activity.captureGeneration) {
                    output.delete()
                    return
                }
                activity.pendingPhoto = output
                activity.photoFinished = true
                activity.shutterSound.play(MediaActionSound.SHUTTER_CLICK)
                activity.playFlash()
                activity.statusView.text = "写真を撮りました。位置情報を記録中です。しばらくそのままお待ちください…"
                // The generation is passed on so the upload step can also tell whether it still
                // belongs to the current capture.
                activity.maybeUpload(generation)
            }

            override fun onError(exception: ImageCaptureException) {
                // The output file is removed on every error, but a failure is reported to the
                // activity only for the current generation.
                output.delete()
                if (generation == activity.captureGeneration) {
                    activity.failCapture("写真を保存できませんでした。")
                }
            }
        }
