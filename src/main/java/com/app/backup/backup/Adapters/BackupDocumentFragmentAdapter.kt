/*
 * Shows backup entries as selectable RecyclerView rows. Each row gets an icon chosen from the
 * entry's type, a file name taken from its key, a formatted size, a date and a tick for selection.
 * Selection lives in each model's isChecked flag inside the list the caller passed in. So a row
 * tap changes the caller's own data, and getSelected and getSelectedPosition read it back by
 * scanning that same list. After every tap the listener receives the current selected count, so
 * the host can react as soon as a selection begins or changes.
 */
package com.app.backup.backup.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.backup.backup.Interfaces.PhotoRecoveryAdapterListener
import com.app.backup.backup.Models.BackupDocumentModel
import com.app.backup.backup.R
import com.app.backup.backup.Services.FileService
import com.app.backup.backup.Services.OnlyS3StorageService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.joooonho.SelectableRoundedImageView
import java.io.File
import java.text.SimpleDateFormat

/**
 * Holds no selection state of its own; the models' isChecked flags are the single source, read on
 * bind and by the two selection scans.
 */
class BackupDocumentFragmentAdapter(
    val context: Context,
    val onlyS3StorageService: OnlyS3StorageService,
    val backupDocumentModels: ArrayList<BackupDocumentModel>,
    val photoRecoveryAdapterListener: PhotoRecoveryAdapterListener
) :
    RecyclerView.Adapter<BackupDocumentFragmentAdapter.ViewHolder>() {

    val TAG = "BackupDocumentFragmentAdapter"

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val relativeLayoutBackupDocumentFragmentAdapter: RelativeLayout =
            view.findViewById(R.id.relativeLayoutBackupDocumentFragmentAdapter)
        val imageViewBackupDocumentFragmentAdapter: SelectableRoundedImageView =
            view.findViewById(R.id.imageViewBackupDocumentFragmentAdapter)
        val imageViewTick: ImageView = view.findViewById(R.id.imageViewTick)
        val imageViewPlay: ImageView = view.findViewById(R.id.imageViewPlay)
        val textViewName: TextView = view.findViewById(R.id.textViewName)
        val textViewSize: TextView = view.findViewById(R.id.textViewSize)
        val textViewPath: TextView = view.findViewById(R.id.textViewPath)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.backupdocumentfragmentadapter, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The type string is checked by substring in this order and the first match wins. A type
        // matching none of the four leaves the image view as it was.
        if (backupDocumentModels.get(position).type.contains("Document")) {
            holder.imageViewBackupDocumentFragmentAdapter.setImageResource(R.drawable.documentbg)
        } else if (backupDocumentModels.get(position).type.contains("Audio")) {
            holder.imageViewBackupDocumentFragmentAdapter.setImageResource(R.drawable.audiobg)
        } else if (backupDocumentModels.get(position).type.contains("Apps")) {
            holder.imageViewBackupDocumentFragmentAdapter.setImageResource(R.drawable.appsbg)
        } else if (backupDocumentModels.get(position).type.contains("WhatsBackup")) {
            holder.imageViewBackupDocumentFragmentAdapter.setImageResource(R.drawable.whatsappbg)
        }


        val fullKey = backupDocumentModels.get(position).key.toString()
        // The key needs at least four '/'-separated segments or the indexing below throws. For
        // example, "a/b/dir/report.pdf" gives fileName "report.pdf"; any segments after the
        // fourth are ignored.
        val fullKeyArray = fullKey.split("/").toTypedArray()
        Log.d(TAG, "FullKeyArray ${fullKeyArray.size}")
        val fileName = fullKeyArray[3]

        // Only an isVideo of exactly true shows the play overlay; every other value hides it.
        if (backupDocumentModels.get(position).isVideo == true) {
            holder.imageViewPlay.visibility = View.VISIBLE
        } else {
            holder.imageViewPlay.visibility = View.GONE
        }
        holder.textViewName.text = fileName
        holder.textViewSize.text = "Size: " +
                FileService().formatSize(backupDocumentModels.get(position).fileSize)
        // A new formatter is built on each bind; the pattern gives day, month and four-digit year
        // joined by dashes.
        val date: String = SimpleDateFormat("dd-MM-yyyy").format(backupDocumentModels.get(position).lastModifiedDate)
        holder.textViewPath.text = "Date $date"
        // Redrawing the tick from the model on each bind keeps a recycled holder from showing the
        // tick of the row it held before.
        holder.imageViewTick.visibility =
            if (backupDocumentModels.get(position).isChecked) View.VISIBLE else View.GONE
        holder.imageViewTick.visibility =
            if (backupDocumentModels.get(position).isChecked) View.VISIBLE else View.GONE
        // The tap flips the model's flag, updates only this holder's tick and reports the count.
        // getSelected rescans the whole list, so the count reflects every checked row, not just
        // this one.
        holder.relativeLayoutBackupDocumentFragmentAdapter.setOnClickListener {
            backupDocumentModels[position].let {
                it.isChecked = !it.isChecked
                holder.imageViewTick.visibility = if (it.isChecked) View.VISIBLE else View.GONE
                Log.d(TAG, "Item Selection is ${getSelected().size}")
                photoRecoveryAdapterListener.onSelectionStarted(getSelected().size)
            }
        }
    }

    /**
     * Loads a local file into this image view with Glide, skipping both its disk and memory
     * caches. A file rewritten at the same path is therefore read fresh. Any exception thrown
     * while starting the load is printed and swallowed.
     */
    fun ImageView.setLocalImage(
        file: File,
        applyCircle: Boolean = false
    ) {

        try {
            Glide.with(context)
                .load(file)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getItemCount(): Int {
        return backupDocumentModels.size
    }

    /**
     * Linear scan that keeps list order; it returns an empty list when nothing is checked.
     */
    fun getSelected(): ArrayList<BackupDocumentModel> {
        var items = ArrayList<BackupDocumentModel>()
        for (i in backupDocumentModels.indices) {
            if (backupDocumentModels[i].isChecked) {
                items.add(backupDocumentModels[i])
            }
        }
        return items
    }

    /**
     * Returns the indices of checked models in ascending order, matching the order getSelected
     * uses.
     */
    fun getSelectedPosition(): ArrayList<Int> {
        var items = ArrayList<Int>()
        for (i in backupDocumentModels.indices) {
            if (backupDocumentModels[i].isChecked) {
                items.add(i)
            }
        }
        return items
    }
}
