/*
 * Checks two NetworkService jobs against files that Cloud maps storage keys and records to. Image
 * and video thumbnails must appear under resized-public/ beside their public/ originals. Deleting
 * an account must remove that phone's objects under both prefixes and its record, while another
 * phone's object stays. Each listener-based call is wrapped in Cloud.call under a named step:
 * onConverted or onDataDeleted maps to ok, and onError maps to an exception.
 */
package com.app.backup.backup

import com.app.backup.backup.Interfaces.DeleteAccountDataListener
import com.app.backup.backup.Interfaces.ImageThumnailListener
import com.app.backup.backup.Interfaces.VideoThumnailListener
import com.app.backup.backup.Services.DynamoDBService
import com.app.backup.backup.Services.NetworkService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest {
    /**
     * Adapts a listener that reports only success or failure to Cloud.call's ok and error pair.
     * Failure becomes an Exception with the message conversion failed.
     */
    private fun converted(start: (ok: () -> Unit, error: () -> Unit) -> Unit) =
        Cloud.call<Unit>("conversion") { ok, error -> start({ ok(Unit) }, { error(Exception("conversion failed")) }) }

    @Test
    fun thumbnailsAreWrittenBesideTheOriginals() {
        val phone = Cloud.newPhone()
        val photo = Cloud.s3("public/$phone/Photos/beach.png").apply { parentFile!!.mkdirs() }
        // An 800x600 PNG has a known size, so the width check below can tell a scaled thumbnail
        // from a plain copy.
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", photo)
        Cloud.s3("public/$phone/Videos/trip.mp4").apply { parentFile!!.mkdirs() }.writeText("video")

        converted { ok, error ->
            NetworkService().convertImageDataToThumnails("public/$phone/Photos/beach.png", object : ImageThumnailListener {
                override fun onConverted() = ok()
                override fun onError() = error()
            })
        }
        converted { ok, error ->
            NetworkService().convertVideoDataToThumnails("public/$phone/Videos/trip.mp4", object : VideoThumnailListener {
                override fun onConverted() = ok()
                override fun onError() = error()
            })
        }

        val thumbnail = ImageIO.read(Cloud.s3("resized-public/$phone/Photos/beach.png"))
        // The result is 200 wide from an 800 wide original, so the image was scaled down and not
        // copied.
        assertEquals(200, thumbnail.width)
        // The video thumbnail keeps the original path but takes a .png extension in place of .mp4.
        assertTrue(Cloud.s3("resized-public/$phone/Videos/trip.png").exists())
    }

    @Test
    fun deletingTheAccountRemovesItsObjectsAndRecord() {
        val phone = Cloud.newPhone()
        val other = Cloud.newPhone()
        // The deleted phone has one object under each prefix, and a third object sits under
        // another phone to show that deletion stays within the phone's own keys.
        listOf("public/$phone/Audio/a.mp3", "resized-public/$phone/Photos/b.jpg", "public/$other/Audio/a.mp3")
            .forEach { Cloud.s3(it).apply { parentFile!!.mkdirs() }.writeText("x") }
        DynamoDBService().addData("Ann", "", "1 KB", "2000 MB", "1", phone)
        // The record must exist before the deletion, so its absence afterwards comes from the
        // deletion rather than from a write that had not landed yet.
        Cloud.waitUntil("the record") { Cloud.record(phone).exists() }

        Cloud.call<Unit>("deletion") { ok, error ->
            NetworkService().deleteAccountData(phone, object : DeleteAccountDataListener {
                override fun onDataDeleted() = ok(Unit)
                override fun onError() = error(Exception("deletion failed"))
            })
        }

        assertFalse(Cloud.s3("public/$phone/Audio/a.mp3").exists())
        assertFalse(Cloud.s3("resized-public/$phone/Photos/b.jpg").exists())
        assertFalse(Cloud.record(phone).exists())
        assertTrue(Cloud.s3("public/$other/Audio/a.mp3").exists())
    }
}
