// Stand-in for the browser helper's com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler (not served here): answers the web app's location commands from LocationManager.
package com.google.androidbrowserhelper.locationdelegation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException

import androidx.browser.trusted.TrustedWebActivityCallbackRemote

import com.google.androidbrowserhelper.trusted.ExtraCommandHandler

class LocationDelegationExtraCommandHandler : ExtraCommandHandler {
    override val commandNames = setOf(CHECK_PERMISSION, START_LOCATION, STOP_LOCATION)

    private var callback: TrustedWebActivityCallbackRemote? = null
    private var manager: LocationManager? = null

    private val listener = LocationListener { location -> sendFix(location) }

    override fun handleExtraCommand(
        context: Context,
        commandName: String,
        args: Bundle,
        callback: TrustedWebActivityCallbackRemote?
    ): Bundle = when (commandName) {
        CHECK_PERMISSION -> Bundle().apply { putBoolean(KEY_PERMISSION, hasPermission(context)) }
        // Here args is never read, unlike the browser helper's handler, which takes an
        // enableHighAccuracy flag from it when starting location.
        START_LOCATION -> result(start(context, callback))
        else -> { // STOP_LOCATION
            manager?.removeUpdates(listener)
            result(true)
        }
    }

    private fun hasPermission(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        }

    private fun start(context: Context, callback: TrustedWebActivityCallbackRemote?): Boolean {
        if (callback == null || !hasPermission(context)) return false
        val locationManager = context.getSystemService(LocationManager::class.java)
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { locationManager.isProviderEnabled(it) } ?: return false
        this.callback = callback
        manager = locationManager
        locationManager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
        return true
    }

    private fun sendFix(location: Location) {
        val fix = Bundle().apply {
            putDouble("latitude", location.latitude)
            putDouble("longitude", location.longitude)
            putFloat("accuracy", location.accuracy)
            if (location.hasAltitude()) putDouble("altitude", location.altitude)
            if (location.hasBearing()) putFloat("heading", location.bearing)
            if (location.hasSpeed()) putFloat("speed", location.speed)
            putLong("timestamp", location.time)
        }
        try {
            callback?.runExtraCallback(LOCATION_CALLBACK, fix)
        } catch (e: RemoteException) {
            // The browser is gone, so nobody is listening any more.
            manager?.removeUpdates(listener)
        }
    }

    private fun result(success: Boolean) = Bundle().apply { putBoolean(KEY_SUCCESS, success) }

    companion object {
        const val CHECK_PERMISSION = "checkAndroidLocationPermission"
        const val START_LOCATION = "startLocation"
        const val STOP_LOCATION = "stopLocation"
        const val LOCATION_CALLBACK = "onLocationChanged"
        const val KEY_PERMISSION = "locationPermission"
        const val KEY_SUCCESS = "success"
    }
}
