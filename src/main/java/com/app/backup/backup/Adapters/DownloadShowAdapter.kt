/*
 * Shows downloaded files in RecyclerView rows, each with a thumbnail or type icon, the file name,
 * its last-modified date, its size, a play badge for videos and a tick for checked items. Photos
 * and videos get a thumbnail that Glide loads from the file itself, while other types get a fixed
 * drawable picked by matching substrings of the model's type. Selection is the isChecked flag on
 * each DownloadShowModel; this adapter only displays it, and getSelected and getSelectedPosition
 * read it back by scanning the list.
 */
package com.app.backup.backup.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.app.backup.backup.Models.DownloadShowModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.FileService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.joooonho.SelectableRoundedImageView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class DownloadShowAdapter(val context: Context, val downloadShowModels: ArrayList<DownloadShowModel>): RecyclerView.Adapter<DownloadShowAdapter.ViewHolder>() {
    val TAG = "BackupDocumentFragmentAdapter"
    class ViewHolder(view : View): RecyclerView.ViewHolder(view){
        val relativeLayoutDownloadShowAdapterLayout : RelativeLayout = view.findViewById(R.id.relativeLayoutDownloadShowAdapterLayout)
        val imageViewDownloadShowAdapterLayout : SelectableRoundedImageView = view.findViewById(R.id.imageViewDownloadShowAdapterLayout)
        val imageViewTick : ImageView = view.findViewById(R.id.imageViewTick)
        val imageViewPlay : ImageView = view.findViewById(R.id.imageViewPlay)
        val textViewName : TextView = view.findViewById(R.id.textViewName)
        val textViewDate : TextView = view.findViewById(R.id.textViewDate)
        val textViewSize : TextView = view.findViewById(R.id.textViewSize)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.downloadshowadapterlayout, parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // A load still pending for the row's earlier file is cancelled, so it can't replace this icon.
        Glide.with(context).clear(viewHolder.imageViewDownloadShowAdapterLayout)
        // The first matching substring wins, so a type containing both "Photos" and "Document"
        // gets a thumbnail. A type that matches none of the checks sets no image.
        if(downloadShowModels[position].type.contains("Videos") || downloadShowModels[position].type.contains("Photos")){
            viewHolder.imageViewDownloadShowAdapterLayout.setLocalImage(downloadShowModels[position].isFile)
        }else if(downloadShowModels[position].type.contains("Document")){
            viewHolder.imageViewDownloadShowAdapterLayout.setImageResource(R.drawable.documentbg)
        }else if(downloadShowModels[position].type.contains("Audio")){
            viewHolder.imageViewDownloadShowAdapterLayout.setImageResource(R.drawable.audiobg)
        }else if(downloadShowModels[position].type.contains("Apps")){
            viewHolder.imageViewDownloadShowAdapterLayout.setImageResource(R.drawable.appsbg)
        }else if(downloadShowModels[position].type.contains("WhatsBackup")){
            viewHolder.imageViewDownloadShowAdapterLayout.setImageResource(R.drawable.whatsappbg)
        }
        viewHolder.textViewName.text = downloadShowModels[position].isFile.name.toString()
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val strDate = sdf.format(Date(downloadShowModels[position].isFile.lastModified()))
        viewHolder.textViewDate.text = "Date ${strDate}"
        // FileService().formatSize turns the byte count from length() into display text; length()
        // is 0 for a missing file.
        viewHolder.textViewSize.text = "Size: ${FileService().formatSize(downloadShowModels[position].isFile.length())}"
        // The play badge depends on the isVideo flag, not on the type string.
        if(downloadShowModels[position].isVideo){
            viewHolder.imageViewPlay.visibility = View.VISIBLE
        }else{
            viewHolder.imageViewPlay.visibility = View.GONE
        }
        viewHolder.imageViewTick.visibility = if (downloadShowModels[position].isChecked) View.VISIBLE else View.GONE
    }

    /**
     * Loads the file straight from disk every time, skipping both Glide's disk and memory caches,
     * so a file replaced at the same path is redrawn instead of being served from cache. The try
     * only catches errors raised while the request is built, because decoding happens later and
     * asynchronously inside Glide.
     */
    fun ImageView.setLocalImage(file: File, applyCircle: Boolean = false) {
        try {
            Glide.with(context).load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return downloadShowModels.size
    }

    /**
     * Returns a new list of the checked models in list order, or an empty list when none are
     * checked.
     */
    fun getSelected(): ArrayList<DownloadShowModel> {
        val itemSelected = ArrayList<DownloadShowModel>()
        for (i in 0 until downloadShowModels.size) {
            if (downloadShowModels[i].isChecked) itemSelected.add(downloadShowModels[i])
        }
        return itemSelected
    }

    /**
     * Gives the indexes of the checked rows in ascending order, matching the order of getSelected.
     */
    fun getSelectedPosition(): ArrayList<Int> {
        val itemPosition = ArrayList<Int>()
        for (i in 0 until downloadShowModels.size) {
            if (downloadShowModels[i].isChecked) itemPosition.add(i)
        }
        return itemPosition
    }


}
