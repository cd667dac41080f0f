/*
 * Returns every mp3, ogg or wav file found by a recursive Commons IO search of the whole external
 * storage root, or an empty list when that root does not exist. It runs the same search as
 * AllDocumentService's audio method, but without a folder argument.
 */
package com.app.backup.backup.Services

import android.os.Environment

import java.io.File
import java.util.ArrayList

import org.apache.commons.io.FileUtils

class AudioBackupService{
    fun getAllAudioPaths():ArrayList<File>{
        var listOfAllAudio =ArrayList<File>()
        var file =File(Environment.getExternalStorageDirectory().path,"")
        if(file.exists()){
            var listFiles = FileUtils.listFiles(file, arrayOf("mp3","ogg","wav"), true)
            for(imageFile in listFiles){
                listOfAllAudio.add(imageFile)
            }
        }
        return listOfAllAudio
     }
}
