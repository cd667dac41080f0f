/*
 * Checks the restored files screen by writing files under BackupAppData in external storage and
 * reading the names its list shows for each selectedType. Contacts are listed by the FN names
 * inside the vcf file, not by file name. Tapping back opens the dashboard and finishes the screen.
 */
package com.app.backup.backup

import android.content.Intent
import android.os.Environment
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Activities.DownloadShowActivity
import com.app.backup.backup.Activities.MainDashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RestoredFilesTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Writes one file at BackupAppData/<path>, creating its folders first. The content defaults to
     * x because only the contacts file is read for its text.
     */
    private fun restored(path: String, text: String = "x") =
        File(Environment.getExternalStorageDirectory(), "BackupAppData/$path").apply { parentFile!!.mkdirs() }.writeText(text)

    /** The names the restored files screen lists for a category. */
    private fun listed(type: String, nameId: Int = R.id.textViewName): List<String> {
        val activity = Robolectric.buildActivity(DownloadShowActivity::class.java,
            Intent(context, DownloadShowActivity::class.java).putExtra("selectedType", type)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewDownloadShowActivity)
        Cloud.waitUntil("the list") { list.adapter != null }
        // Each row is scrolled to and waited for, because RecyclerView binds view holders only for
        // laid-out positions. Names are sorted, so the screen's order does not matter.
        return (0 until list.adapter!!.itemCount).map { position ->
            list.scrollToPosition(position)
            Cloud.waitUntil("row $position") { list.findViewHolderForAdapterPosition(position) != null }
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(nameId).text.toString()
        }.sorted()
    }

    @Test
    fun listsTheRestoredFilesOfEachCategory() {
        restored("Photos/a.jpg")
        restored("Photos/b.png")
        restored("Videos/c.mp4")
        restored("Documents/d.pdf")
        restored("Audio/e.mp3")
        restored("BackupApps/f.apk")
        restored("WhatsappBackup/msgstore.db.crypt12")
        // One file holds two vCards, so the list must show one row per card, named by FN. The
        // second card has no TEL and must still appear.
        restored("Contacts/contact.vcf", "BEGIN:VCARD\nVERSION:3.0\nFN:Bob Stone\nTEL:+15550111\nEND:VCARD\n" +
            "BEGIN:VCARD\nVERSION:3.0\nFN:Eve Park\nEND:VCARD\n")

        // Photos gets both a.jpg and b.png, so both extensions must land in one category.
        assertEquals(listOf("a.jpg", "b.png"), listed("Photos"))
        assertEquals(listOf("c.mp4"), listed("Videos"))
        assertEquals(listOf("d.pdf"), listed("Documents"))
        assertEquals(listOf("e.mp3"), listed("Audio"))
        assertEquals(listOf("f.apk"), listed("BackupApps"))
        assertEquals(listOf("msgstore.db.crypt12"), listed("WhatsappBackup"))
        assertEquals(listOf("Bob Stone", "Eve Park"), listed("Contacts", R.id.textViewContactName))
    }

    @Test
    fun backReturnsToTheDashboard() {
        val activity = Robolectric.buildActivity(DownloadShowActivity::class.java,
            Intent(context, DownloadShowActivity::class.java).putExtra("selectedType", "Audio")).setup().get()
        activity.findViewById<ImageView>(R.id.imageViewBackArrow).performClick()
        assertEquals(MainDashboardActivity::class.java.name, Cloud.opened(activity))
        assertTrue(activity.isFinishing)
    }
}
