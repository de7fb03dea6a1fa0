/*
 * Checks how BattaDelegationService answers the location-delegation extra commands under
 * Robolectric. A permission query must return a Bundle that reflects the granted location
 * permission. A start/stop pair must forward location fixes to the browser's callback only while
 * started. Each test gets a freshly created service, and permissions are granted on its
 * application's shadow, so each test starts with none granted.
 */
package com.lantedor.arapp

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.support.customtabs.trusted.ITrustedWebActivityCallback
import androidx.browser.trusted.TrustedWebActivityCallbackRemote
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler.Companion.CHECK_PERMISSION
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler.Companion.KEY_PERMISSION
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler.Companion.LOCATION_CALLBACK
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler.Companion.START_LOCATION
import com.google.androidbrowserhelper.locationdelegation.LocationDelegationExtraCommandHandler.Companion.STOP_LOCATION
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BattaDelegationServiceTest {
    private val service = Robolectric.buildService(BattaDelegationService::class.java).create().get()

    /**
     * CHECK_PERMISSION must answer with a non-null Bundle or the !! fails the test, and a missing
     * KEY_PERMISSION reads as false.
     */
    private fun hasPermission() = service.onExtraCommand(CHECK_PERMISSION, Bundle(), null)!!.getBoolean(KEY_PERMISSION)

    @Test
    fun answersLocationPermissionState() {
        assertFalse(hasPermission())
        // Coarse location alone is enough for a true answer.
        shadowOf(service.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertTrue(hasPermission())
    }

    @Test
    fun sendsLocationFixesToCallbackUntilStopped() {
        shadowOf(service.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val received = mutableListOf<Pair<String, Bundle>>()
        // Records every extra callback the service sends, in order, so the test can tell whether a
        // second fix got through after STOP_LOCATION.
        val binder = object : ITrustedWebActivityCallback.Stub() {
            override fun onExtraCallback(callbackName: String, args: Bundle) {
                received += callbackName to args
            }
        }
        // The browser's callback reaches the service as this wrapper around its binder.
        val callback = TrustedWebActivityCallbackRemote::class.java
            .getDeclaredMethod("fromBinder", IBinder::class.java)
            .apply { isAccessible = true }
            .invoke(null, binder) as TrustedWebActivityCallbackRemote
        // The shadow lets the test push fixes into the same LocationManager the service obtains.
        val locationManager = shadowOf(service.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // These values are compared exactly below (delta 0) against the Bundle's latitude,
        // longitude and accuracy.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 35.68
            longitude = 139.76
            accuracy = 8f
        }

        service.onExtraCommand(START_LOCATION, Bundle(), callback)
        locationManager.simulateLocation(fix)
        // Listener delivery is queued on the main looper. This idle runs it before STOP_LOCATION,
        // and the second idle gives any late delivery a chance to arrive.
        shadowOf(Looper.getMainLooper()).idle()
        service.onExtraCommand(STOP_LOCATION, Bundle(), callback)
        locationManager.simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()

        // single() fails unless exactly one callback arrived: none means START did not register a
        // listener, and two means STOP did not remove it.
        val (name, args) = received.single()
        assertEquals(LOCATION_CALLBACK, name)
        assertEquals(35.68, args.getDouble("latitude"), 0.0)
        assertEquals(139.76, args.getDouble("longitude"), 0.0)
        assertEquals(8f, args.getFloat("accuracy"), 0f)
    }
}
