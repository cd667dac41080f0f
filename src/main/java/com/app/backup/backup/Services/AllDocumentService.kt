/*
 * Collects files under the device's external storage root by extension, searching every subfolder
 * recursively with Commons IO. Each method builds a File from the storage root plus a relative
 * path. It returns an empty list when that path does not exist, and otherwise copies every match
 * into a new ArrayList. The methods differ only in the starting folder and the extensions: pdf and
 * doc for documents, apk for apps, mp3, ogg and wav for audio, and crypt12 for WhatsApp backups.
 * No state is kept between calls.
 */
package com.app.backup.backup.Services

import android.os.Environment

import java.io.File
import java.util.ArrayList

import org.apache.commons.io.FileUtils

class AllDocumentService{
    fun getAllDocumentPaths():ArrayList<File>
    {
        var listOfAllImages =ArrayList<File>()
        // An empty child path resolves to the storage root itself, so the whole external storage
        // is scanned.
        var file =File(Environment.getExternalStorageDirectory().path,"")
        if(file.exists())
        {
            // Matching is on the name suffix, so report.pdf and notes.doc are returned but
            // letter.docx is not.
            var listFiles = FileUtils.listFiles(file, arrayOf("pdf","doc"), true)
            for(imageFile in listFiles)
            {
                listOfAllImages.add(imageFile)
            }
        }
        return listOfAllImages
    }
    fun getAllDocumentPaths(filePath:String):ArrayList<File>
    {
        var listOfAllImages =ArrayList<File>()
        var file =File(Environment.getExternalStorageDirectory().path,filePath)
        if(file.exists())
        {
            var listFiles = FileUtils.listFiles(file, arrayOf("pdf","doc"), true)
            for(imageFile in listFiles)
            {
                listOfAllImages.add(imageFile)
            }
        }
        return listOfAllImages
    }
    fun getBackupAppsFromFolder(filePath:String):ArrayList<File>
    {
        var listOfAllApps =ArrayList<File>()
        var file =File(Environment.getExternalStorageDirectory().path,filePath)
        if(file.exists())
        {
            var listFiles = FileUtils.listFiles(file, arrayOf("apk"), true)
            for(imageFile in listFiles)
            {
                listOfAllApps.add(imageFile)
            }
        }
        return listOfAllApps
    }
    fun getAudioFromFolder(filePath:String):ArrayList<File>
    {
        var listOfAllAudio =ArrayList<File>()
        var file =File(Environment.getExternalStorageDirectory().path,filePath)
        if(file.exists())
        {
            var listFiles = FileUtils.listFiles(file, arrayOf("mp3","ogg","wav"), true)
            for(imageFile in listFiles)
            {
                listOfAllAudio.add(imageFile)
            }
        }
        return listOfAllAudio
    }
    fun getWhatsAppBackupFromFolder(filePath:String):ArrayList<File>
    {
        var listOfAllAudio =ArrayList<File>()
        var file =File(Environment.getExternalStorageDirectory().path,filePath)
        if(file.exists())
        {
            var listFiles = FileUtils.listFiles(file, arrayOf("crypt12"), true)
            for(imageFile in listFiles)
            {
                listOfAllAudio.add(imageFile)
            }
        }
        return listOfAllAudio
    }
}
