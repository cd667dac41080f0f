/*
 * Plain JUnit checks, with no Android runtime, of FileService's two size formatters, its zip
 * extraction and its folder deletion.
 */
package com.app.backup.backup

import com.app.backup.backup.Services.FileService
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class FileServiceTest {
    @Test
    fun spaceUsedIsInKilobytesBelowAMegabyteAndMegabytesFromThere() {
        // getFileSize divides by 1024: 512 bytes is 0.5 KB, and 1024 * 1024 is the first value
        // shown in MB.
        assertEquals("0.5 KB", FileService().getFileSize(512))
        assertEquals("1023 KB", FileService().getFileSize(1023 * 1024))
        assertEquals("1 MB", FileService().getFileSize(1024 * 1024))
        // 1536 MiB plus 512 KiB gives 1536.5 MB; the value stays in MB above 1024 MB rather than
        // switching to GB.
        assertEquals("1536.5 MB", FileService().getFileSize(1536 * 1024 * 1024L + 512 * 1024))
    }

    @Test
    fun sizesAreShownInTheLargestFittingUnit() {
        // formatSize picks the largest fitting unit: 1536 / 1024 = 1.5 KB, and 3328 MiB / 1024 =
        // 3.25 GB.
        assertEquals(listOf("0 B", "1023 B", "1.5 KB", "2 MB", "3.25 GB"),
            listOf(0L, 1023L, 1536L, 2L * 1024 * 1024, 3328L * 1024 * 1024).map { FileService().formatSize(it) })
    }

    @Test
    fun backupArchiveIsUnpackedAndItsFolderDeleted() {
        val folder = Files.createTempDirectory("BackupApp").toFile()
        val zip = File(folder, "backup.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for (name in listOf("Notes.apk", "Maps.apk")) {
                out.putNextEntry(ZipEntry(name))
                out.write("apk of $name".toByteArray())
                out.closeEntry()
            }
        }
        FileService().unZip(zip, folder)
        // The entries are extracted beside the archive, and the archive itself is kept.
        assertEquals(listOf("Maps.apk", "Notes.apk", "backup.zip"), folder.list()!!.sorted())
        assertEquals("apk of Maps.apk", File(folder, "Maps.apk").readText())
        // deleteDir removes a non-empty folder and reports true.
        assertEquals(true, FileService().deleteDir(folder))
        assertEquals(false, folder.exists())
    }
}
