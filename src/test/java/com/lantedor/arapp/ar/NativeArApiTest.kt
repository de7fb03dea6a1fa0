/*
 * Serves a session manifest and its assets from a temporary folder through ShopStubServer and
 * points NativeArApi at that server. The tests then load the session, its GLB and a downscaled
 * PNG, post a quality sample, and expect an unknown token to throw. @Before writes the files and
 * starts the server; @After stops the server and deletes the folder.
 */
package com.lantedor.arapp.ar

import android.graphics.Bitmap
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.shop.ShopStubServer

@RunWith(RobolectricTestRunner::class)
class NativeArApiTest {
    /**
     * The manifest is stored as "<token>.json", so only this token finds a session.
     */
    private val token = "t".repeat(40)
    private val folder: File = Files.createTempDirectory("shop").toFile()
    private lateinit var server: ShopStubServer

    @Before
    fun start() {
        // The GLB URL has no leading slash while the PNG URL does; both must resolve to the files
        // written below.
        File(folder, "$token.json").writeText(
            """{"schema":"batta-ar-native-session-v1","order_uid":"o1","experience_type":"memory",
            "placement":{"latitude":35.0,"longitude":139.0},"tracking":{},
            "assets":{"transparent_png_url":"/files/photo.png","glb_url":"files/photo.glb"}}""",
        )
        File(folder, "files").mkdir()
        File(folder, "files/photo.glb").writeBytes(byteArrayOf(1, 2, 3))
        File(folder, "files/photo.png").outputStream().use {
            // A 300 x 150 image, so the size limit in the test shows the 2:1 aspect ratio
            // surviving the downscale.
            Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        server = ShopStubServer(folder).start()
        // baseUrl is a shared setting on NativeArApi and is set again before each test, because
        // each server gets its own port.
        NativeArApi.baseUrl = "http://127.0.0.1:${server.port}"
    }

    @After
    fun stop() {
        server.stop()
        folder.deleteRecursively()
    }

    @Test
    fun loadsSessionAndAssetsAndPostsQuality() {
        val session = NativeArApi.fetchSession(token)
        assertEquals("o1", session.orderUid)
        assertArrayEquals(byteArrayOf(1, 2, 3), NativeArApi.fetchGlb(session.glbUrl!!))
        val bitmap = NativeArApi.fetchBitmap(session.transparentPngUrl, 100)
        // A limit of 100 shrinks the 300 x 150 PNG to 100 x 50, keeping its ratio.
        assertEquals(100 to 50, bitmap.width to bitmap.height)
        NativeArApi.postGeoQuality(token, GeoArQualitySample("sample-1", "run-1", "legacy", yawAccuracyDeg = 3.5))
        // The server records each posted body; the sample's id is sent under the snake_case key
        // sample_uid.
        assertTrue(server.qualitySamples.single().contains("\"sample_uid\":\"sample-1\""))
    }

    @Test
    fun unknownTokenThrows() {
        // No manifest file exists for this token, so loading it must fail.
        assertThrows(Exception::class.java) { NativeArApi.fetchSession("u".repeat(40)) }
    }
}
